// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.editor.event;

public interface EditorMouseListener {
    default void mousePressed(EditorMouseEvent event) {}
    default void mouseClicked(EditorMouseEvent event) {}
    default void mouseReleased(EditorMouseEvent event) {}
    default void mouseEntered(EditorMouseEvent event) {}
    default void mouseExited(EditorMouseEvent event) {}
}
