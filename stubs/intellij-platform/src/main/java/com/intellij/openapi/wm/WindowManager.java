// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public final class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();
    private final Map<Project, StatusBar> statusBars = new WeakHashMap<>();

    private WindowManager() {}

    public static WindowManager getInstance() { return INSTANCE; }

    /** The project's status bar (one per open project, shown by the stand-in IDE's window); null for a disposed project. */
    public synchronized StatusBar getStatusBar(Project project) {
        if (project == null || project.isDisposed()) {
            return null;
        }
        return statusBars.computeIfAbsent(project, p -> new StatusBar());
    }
}
