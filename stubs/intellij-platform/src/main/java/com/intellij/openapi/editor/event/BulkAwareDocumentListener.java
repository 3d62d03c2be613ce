// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor.event;

/** Hears only the changes made outside a bulk update. */
public interface BulkAwareDocumentListener extends DocumentListener {
    @Override
    default void documentChanged(DocumentEvent event) {
        if (!event.getDocument().isInBulkUpdate()) {
            documentChangedNonBulk(event);
        }
    }

    default void documentChangedNonBulk(DocumentEvent event) {}

    interface Simple extends BulkAwareDocumentListener {
    }
}
