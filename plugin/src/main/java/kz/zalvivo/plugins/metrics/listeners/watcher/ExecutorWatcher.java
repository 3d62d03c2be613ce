/*
 * Reports the project's run and debug executions to every registered server. The constructor
 * subscribes to the execution topic on the project's message bus. Each process start and each
 * termination then passes through reportExecutionEvent, which builds one ExecutionEventDto. The
 * event carries the git path and branch parsed from the base path, the module of the current file,
 * the run profile and a RUN or DEBUG type. Each server is sent the event separately. When a server
 * throws, the event is queued in execution-event storage for a later retry.
 */
package kz.zalvivo.plugins.metrics.listeners.watcher;

import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.actions.ExecutionActions;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.models.ExecutionEventDto;
import kz.zalvivo.plugins.metrics.models.enums.ExecutionStatus;
import kz.zalvivo.plugins.metrics.models.enums.ExecutionType;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsExecutionEventsStorage;
import kz.zalvivo.plugins.metrics.update.RepoPathParser;

import org.jetbrains.annotations.NotNull;

/**
 * Project-level service, so each open project gets its own watcher and subscription.
 */
@Service(Service.Level.PROJECT)
public final class ExecutorWatcher implements Disposable {
    private final Project project;
    private final String basePath;
    private final String projectName;
    private final Disposable disposable;
    /**
     * Compared case-insensitively with the executor id; any other id, such as a plain run
     * executor, is reported as RUN.
     */
    private static final String DEBUG_EXECUTOR_ID = "Debug";

    /**
     * Base path and project name are captured once here, so every later event uses these values.
     */
    public ExecutorWatcher(Project project) {
        this.project = project;
        this.basePath = project.getBasePath();
        this.projectName = project.getName();
        this.disposable = Disposer.newDisposable();
        ZalviVoMetrics.log.info("ExecutorWatcher initialized for project: {}", projectName);

        project.getMessageBus().connect().subscribe(ExecutionManager.EXECUTION_TOPIC, new ExecutionListener() {
            @Override
            public void processStarted(
                    @NotNull String executorId,
                    @NotNull ExecutionEnvironment env,
                    @NotNull ProcessHandler handler
            ) {
                // Reporting comes before logging, so an exception escaping reportExecutionEvent
                // before its per-server loop also skips this log line.
                reportExecutionEvent(env, ExecutionStatus.STARTED);
                ZalviVoMetrics.log.info("Process started for executor: {}, environment: {}", executorId, env.getRunProfile().getName());
            }

            @Override
            public void processTerminated(
                    @NotNull String executorId,
                    @NotNull ExecutionEnvironment env,
                    @NotNull ProcessHandler handler,
                    int exitCode
            ) {
                // Exit code 0 maps to TERMINATED and any other value, negative ones included, to
                // FAILED; for example exit code 1 is sent as FAILED.
                reportExecutionEvent(env, exitCode == 0 ? ExecutionStatus.TERMINATED : ExecutionStatus.FAILED);
                ZalviVoMetrics.log.info("Process terminated for executor: {}, environment: {}, exit code: {}", executorId, env.getRunProfile().getName(), exitCode);
            }
        });
    }

    private void reportExecutionEvent(ExecutionEnvironment env, ExecutionStatus status) {
        // Index 0 of the parsed path is the remote repository path (sent as gitPath) and index 1
        // is the current branch (sent as gitBranch). A shorter array leaves the missing fields null.
        final String[] parsedUrl = RepoPathParser.parsePath(basePath);
        RunProfile profile = env.getRunProfile();

        String gitBranch = parsedUrl.length > 1 ? parsedUrl[1] : null;
        String gitPath = parsedUrl.length > 0 ? parsedUrl[0] : null;
        // The current file and its module are looked up inside a read action, since reading
        // project model state needs the read lock.
        Module currentModule = ApplicationManager.getApplication().runReadAction((Computable<Module>) () -> {
            VirtualFile currentFile = ZalviVoMetrics.getCurrentVirtualFile(project);
            return ZalviVoMetrics.getCurrentModule(project, currentFile);
        });

        // A null module is sent with the name Unknown rather than null.
        String moduleName = (currentModule != null) ? currentModule.getName() : "Unknown";

        // Built once per event, so every server receives the same timestamp, and each failing
        // server queues a reference to this same object.
        final var executionDto = new ExecutionEventDto(
                ZalviVoMetrics.VERSION,
                gitBranch,
                gitPath,
                projectName,
                ZalviVoMetrics.getCurrentTimestamp(),
                status,
                profile.getName(),
                profile.getClass().getSimpleName(),
                moduleName,
                DEBUG_EXECUTOR_ID.equalsIgnoreCase(env.getExecutor().getId()) ? ExecutionType.DEBUG : ExecutionType.RUN
        );

        // Servers are tried in registry order, and a failure on one does not stop sending to the
        // rest.
        for (ServerConfig serverConfig : ServerRegistry.getAllServers()) {
            try {
                ApiClient.sendEventsToServer(serverConfig, List.of(executionDto), ExecutionActions.EXECUTION_EVENTS_PATH);
            } catch (Exception e) {
                // Failed events are queued for a later retry
                // The event is queued only under the failing server's key. Servers that accepted
                // it are not sent it again.
                ZalviVoMetricsExecutionEventsStorage.getInstance().addExecutionEventToServerQueue(serverConfig.getServerKey(), executionDto);
                ZalviVoMetrics.log.error("Exception while sending execution event for server: {}. Event will be queued", serverConfig.getServerKey());
            }
        }
    }

    @Override
    public void dispose() {
        // Disposing only releases the disposable created in the constructor.
        Disposer.dispose(disposable);
    }
}
