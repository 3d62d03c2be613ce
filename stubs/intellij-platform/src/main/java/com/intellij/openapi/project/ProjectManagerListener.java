// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
    default void projectClosed(Project project) {}
}
