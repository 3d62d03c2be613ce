// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public final class ExecutionManager {
    /** Project-level: run/debug processes starting and ending. */
    public static final Topic<ExecutionListener> EXECUTION_TOPIC = Topic.create("configuration executed", ExecutionListener.class);

    private ExecutionManager() {}
}
