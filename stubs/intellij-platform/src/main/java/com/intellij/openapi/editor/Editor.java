// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.*;
import com.intellij.openapi.project.Project;

import javax.swing.*;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * A text editor: a JTextArea on the document's text inside a JScrollPane. Its caret moves, mouse
 * events and viewport changes go to the listeners of {@link EditorFactory#getEventMulticaster()}.
 * Created by {@link EditorFactory#createEditor(Document, Project)}.
 */
public final class Editor {
    private final Document document;
    private final Project project;
    private final JTextArea textArea;
    private final JScrollPane scrollPane;
    private final CaretModel caretModel;
    private Rectangle visibleArea;

    Editor(Document document, Project project) {
        this.document = document;
        this.project = project;
        EditorFactory.Multicaster multicaster = EditorFactory.getInstance().multicaster;
        textArea = new JTextArea(document.swingDocument) {
            @Override
            protected void processMouseEvent(MouseEvent e) {
                super.processMouseEvent(e);
                multicaster.mouse(new EditorMouseEvent(Editor.this), e.getID());
            }
        };
        document.listenFirst();
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        scrollPane = new JScrollPane(textArea);
        caretModel = new CaretModel(textArea);
        textArea.addCaretListener(e -> multicaster.caretPositionChanged(new CaretEvent(this)));
        JViewport viewport = scrollPane.getViewport();
        viewport.addChangeListener(e -> {
            Rectangle now = viewport.getViewRect();
            if (!now.equals(visibleArea)) {
                Rectangle old = visibleArea;
                visibleArea = now;
                multicaster.visibleAreaChanged(new VisibleAreaEvent(this, old, now));
            }
        });
    }

    public Document getDocument() { return document; }
    public Project getProject() { return project; }
    public CaretModel getCaretModel() { return caretModel; }

    /** The whole editor (the scroll pane) to put in a window. */
    public JComponent getComponent() { return scrollPane; }

    /** The text component (a JTextArea) receiving keys and mouse events. */
    public JComponent getContentComponent() { return textArea; }
}
