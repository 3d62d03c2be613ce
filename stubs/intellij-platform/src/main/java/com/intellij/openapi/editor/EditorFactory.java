// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.*;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();
    final Multicaster multicaster = new Multicaster();

    private EditorFactory() {}

    public static EditorFactory getInstance() { return INSTANCE; }
    public EditorEventMulticaster getEventMulticaster() { return multicaster; }
    public Document createDocument(CharSequence text) { return new Document(text); }
    public Editor createEditor(Document document, Project project) { return new Editor(document, project); }

    /** Hands the events of every document and editor to the listeners added until their Disposable is disposed. */
    static final class Multicaster implements EditorEventMulticaster {
        private final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
        private final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();
        private final List<EditorMouseListener> mouseListeners = new CopyOnWriteArrayList<>();
        private final List<VisibleAreaListener> visibleAreaListeners = new CopyOnWriteArrayList<>();

        private static <T> void add(List<T> list, T listener, Disposable parent) {
            list.add(listener);
            Disposer.register(parent, () -> list.remove(listener));
        }

        @Override
        public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
            add(documentListeners, listener, parentDisposable);
        }

        @Override
        public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
            add(caretListeners, listener, parentDisposable);
        }

        @Override
        public void addEditorMouseListener(EditorMouseListener listener, Disposable parentDisposable) {
            add(mouseListeners, listener, parentDisposable);
        }

        @Override
        public void addVisibleAreaListener(VisibleAreaListener listener, Disposable parentDisposable) {
            add(visibleAreaListeners, listener, parentDisposable);
        }

        void documentChanged(DocumentEvent event) { fire(documentListeners, l -> l.documentChanged(event)); }
        void caretPositionChanged(CaretEvent event) { fire(caretListeners, l -> l.caretPositionChanged(event)); }
        void visibleAreaChanged(VisibleAreaEvent event) { fire(visibleAreaListeners, l -> l.visibleAreaChanged(event)); }

        void mouse(EditorMouseEvent event, int id) {
            fire(mouseListeners, l -> {
                switch (id) {
                    case MouseEvent.MOUSE_PRESSED -> l.mousePressed(event);
                    case MouseEvent.MOUSE_CLICKED -> l.mouseClicked(event);
                    case MouseEvent.MOUSE_RELEASED -> l.mouseReleased(event);
                    case MouseEvent.MOUSE_ENTERED -> l.mouseEntered(event);
                    default -> l.mouseExited(event);
                }
            });
        }

        /** Each listener is called even when an earlier one throws (the failure is printed). */
        private static <T> void fire(List<T> listeners, Consumer<T> call) {
            for (T listener : listeners) {
                try {
                    call.accept(listener);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
