// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public final class CommonDataKeys {
    public static final DataKey<Project> PROJECT = DataKey.create("project");

    private CommonDataKeys() {}
}
