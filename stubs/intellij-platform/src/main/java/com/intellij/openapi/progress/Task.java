// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task implements Progressive {
    final String title;

    private Task(String title) { this.title = title; }
    public final void queue() { ProgressManager.getInstance().run(this); }

    /** A task run on a pooled thread (the stand-in shows no progress and never cancels). */
    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title) { this(project, title, true); }
        public Backgroundable(Project project, String title, boolean canBeCancelled) { super(title); }
    }
}
