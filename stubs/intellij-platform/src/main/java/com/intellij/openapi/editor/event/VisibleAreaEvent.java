// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.awt.Rectangle;

public class VisibleAreaEvent {
    private final Editor editor;
    private final Rectangle oldRectangle;
    private final Rectangle newRectangle;

    public VisibleAreaEvent(Editor editor, Rectangle oldRectangle, Rectangle newRectangle) {
        this.editor = editor;
        this.oldRectangle = oldRectangle;
        this.newRectangle = newRectangle;
    }

    public Editor getEditor() { return editor; }

    /** Null for the first visible area of an editor. */
    public Rectangle getOldRectangle() { return oldRectangle; }
    public Rectangle getNewRectangle() { return newRectangle; }
}
