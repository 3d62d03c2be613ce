/*
 * Starts the plugin's background services when a project opens. The two project services are
 * requested first, then the application-level ZalviVoMetrics service. Each getService call makes
 * the platform create that service if it does not exist yet.
 */
package kz.zalvivo.plugins.metrics;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kz.zalvivo.plugins.metrics.listeners.watcher.ExecutorWatcher;
import kz.zalvivo.plugins.metrics.listeners.watcher.GitCommitWatcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Запускает сервисы плагина при открытии проекта
 */
public class ZalviVoMetricsStartupActivity implements ProjectActivity {
    @Override
    public @Nullable Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> continuation) {
        project.getService(GitCommitWatcher.class);
        project.getService(ExecutorWatcher.class);
        ApplicationManager.getApplication().getService(ZalviVoMetrics.class);
        // The activity produces no value for the coroutine continuation, so null is returned once
        // the services have been requested.
        return null;
    }
}
