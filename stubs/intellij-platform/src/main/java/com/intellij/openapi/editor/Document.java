// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;

import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Editable text, backed by a Swing {@link PlainDocument} so that editors (JTextAreas) can share
 * it. Every change is handed to the document listeners of {@link EditorFactory#getEventMulticaster()}.
 * Created by {@link EditorFactory#createDocument(CharSequence)} or, for a file,
 * {@code FileDocumentManager.getDocument(VirtualFile)}.
 */
public final class Document {
    final PlainDocument swingDocument = new PlainDocument();
    private int muted;
    private final DocumentListener swingListener = new DocumentListener() {
        @Override
        public void insertUpdate(javax.swing.event.DocumentEvent e) { changed(); }

        @Override
        public void removeUpdate(javax.swing.event.DocumentEvent e) { changed(); }

        @Override
        public void changedUpdate(javax.swing.event.DocumentEvent e) {}
    };

    Document(CharSequence text) {
        insertString(0, text);
        swingDocument.addDocumentListener(swingListener);
    }

    /** Swing tells the newest listener first: re-adding ours keeps document events ahead of the editors' caret updates. */
    void listenFirst() {
        swingDocument.removeDocumentListener(swingListener);
        swingDocument.addDocumentListener(swingListener);
    }

    private void changed() {
        if (muted == 0) {
            EditorFactory.getInstance().multicaster.documentChanged(new DocumentEvent(this));
        }
    }

    public String getText() {
        try {
            return swingDocument.getText(0, swingDocument.getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 0 for an empty document, else the number of line breaks plus one. */
    public int getLineCount() {
        String text = getText();
        return text.isEmpty() ? 0 : (int) text.chars().filter(c -> c == '\n').count() + 1;
    }

    /** The stand-in's editors change a document one edit at a time, never in a bulk update. */
    public boolean isInBulkUpdate() { return false; }

    /** Replaces the whole text as one change (one document event). */
    public synchronized void setText(CharSequence text) {
        muted++;
        try {
            swingDocument.remove(0, swingDocument.getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        } finally {
            muted--;
        }
        insertString(0, text);
    }

    public synchronized void insertString(int offset, CharSequence text) {
        try {
            swingDocument.insertString(offset, text.toString(), null);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }
}
