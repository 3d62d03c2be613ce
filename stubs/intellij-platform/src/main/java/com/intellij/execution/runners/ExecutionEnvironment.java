// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;

public final class ExecutionEnvironment {
    private final Executor executor;
    private final RunProfile runProfile;

    public ExecutionEnvironment(Executor executor, RunProfile runProfile) {
        this.executor = executor;
        this.runProfile = runProfile;
    }

    public Executor getExecutor() { return executor; }
    public RunProfile getRunProfile() { return runProfile; }
}
