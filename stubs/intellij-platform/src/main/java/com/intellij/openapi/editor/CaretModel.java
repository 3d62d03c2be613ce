// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public final class CaretModel {
    private final JTextArea textArea;

    CaretModel(JTextArea textArea) { this.textArea = textArea; }

    public LogicalPosition getLogicalPosition() {
        try {
            int offset = textArea.getCaretPosition();
            int line = textArea.getLineOfOffset(offset);
            return new LogicalPosition(line, offset - textArea.getLineStartOffset(line));
        } catch (BadLocationException e) {
            return new LogicalPosition(0, 0);
        }
    }
}
