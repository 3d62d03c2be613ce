// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;

/** Passes the events of every editor and document to the listeners, until their Disposable is disposed. */
public interface EditorEventMulticaster {
    void addDocumentListener(DocumentListener listener, Disposable parentDisposable);

    void addCaretListener(CaretListener listener, Disposable parentDisposable);

    void addEditorMouseListener(EditorMouseListener listener, Disposable parentDisposable);

    void addVisibleAreaListener(VisibleAreaListener listener, Disposable parentDisposable);
}
