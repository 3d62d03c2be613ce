// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

public class DocumentEvent {
    private final Document document;

    public DocumentEvent(Document document) { this.document = document; }
    public Document getDocument() { return document; }
}
