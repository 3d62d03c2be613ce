// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final DataContext dataContext;

    public AnActionEvent(DataContext dataContext) { this.dataContext = dataContext; }
    public Project getProject() { return CommonDataKeys.PROJECT.getData(dataContext); }
}
