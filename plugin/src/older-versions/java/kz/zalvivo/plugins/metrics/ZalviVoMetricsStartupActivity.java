/*
 * Runs when a project opens and requests MetricsProjectService from that project, which makes the
 * platform create the service; it suspends nothing and returns null at once.
 */
package kz.zalvivo.plugins.metrics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kz.zalvivo.plugins.metrics.services.project.MetricsProjectService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZalviVoMetricsStartupActivity implements ProjectActivity {
    @Nullable
    @Override
    public Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> continuation) {
        project.getService(MetricsProjectService.class); // initialize project service

        return null;
    }
}
