// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Run by the IDE after a project opens. */
public interface ProjectActivity {
    Object execute(Project project, Continuation<? super Unit> continuation);
}
