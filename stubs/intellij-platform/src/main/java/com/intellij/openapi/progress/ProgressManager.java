// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;

public final class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();

    private ProgressManager() {}

    public static ProgressManager getInstance() { return INSTANCE; }

    /** Runs the task on a pooled thread with a plain indicator; a failure is printed. */
    public void run(Task task) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                task.run(new Indicator());
            } catch (RuntimeException | Error e) {
                System.err.println("[stand-in] task '" + task.title + "' failed");
                e.printStackTrace();
            }
        });
    }

    private static final class Indicator implements ProgressIndicator {
        private volatile boolean indeterminate = true;

        @Override
        public void setIndeterminate(boolean indeterminate) { this.indeterminate = indeterminate; }

        @Override
        public boolean isIndeterminate() { return indeterminate; }

        @Override
        public void setFraction(double fraction) {}

        @Override
        public void setText(String text) {}

        @Override
        public boolean isCanceled() { return false; }
    }
}
