// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public class CaretEvent {
    private final Editor editor;

    public CaretEvent(Editor editor) { this.editor = editor; }
    public Editor getEditor() { return editor; }
}
