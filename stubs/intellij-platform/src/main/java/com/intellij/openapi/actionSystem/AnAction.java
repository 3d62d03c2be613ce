// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private final String text;

    protected AnAction(String text) { this.text = text; }
    public String getTemplateText() { return text; }

    public abstract void actionPerformed(AnActionEvent e);
}
