/*
 * Starts the plugin's background work and holds the static helpers that turn editor events into
 * heartbeats. The service constructor loads servers, registers editor listeners, starts the other
 * senders and a 60-second heartbeat task, and builds the status bar. Listeners call
 * appendHeartbeat, which puts one Heartbeat on every registered server's queue. sendHeartbeats
 * drains each queue, merges in that server's encrypted backlog file, posts the batch through
 * ApiClient, and writes the batch back to the file if the post fails. initStatusBar adds and
 * removes widgets per server, and updateWidgets refreshes them around each send and from
 * fetchTodayStats.
 */
package kz.zalvivo.plugins.metrics;

import com.intellij.ide.BrowserUtil;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kz.zalvivo.plugins.metrics.actions.DataBaseActions;
import kz.zalvivo.plugins.metrics.actions.ExecutionActions;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.dialogs.LoginDialog;
import kz.zalvivo.plugins.metrics.exceptions.ExceptionActions;
import kz.zalvivo.plugins.metrics.listeners.CaretListenerImpl;
import kz.zalvivo.plugins.metrics.listeners.DocumentHeartbeatListener;
import kz.zalvivo.plugins.metrics.listeners.EditorMouseListenerImpl;
import kz.zalvivo.plugins.metrics.listeners.VisibleAreaHeartbeatListener;
import kz.zalvivo.plugins.metrics.models.Heartbeat;
import kz.zalvivo.plugins.metrics.models.LineStatistics;
import kz.zalvivo.plugins.metrics.models.enums.ProjectStatus;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.update.AesCipher;
import kz.zalvivo.plugins.metrics.update.FileUtils;
import kz.zalvivo.plugins.metrics.update.JsonUtils;
import kz.zalvivo.plugins.metrics.utils.PluginUtils;
import kz.zalvivo.plugins.metrics.widgets.ZalviVoStatusbarWidget;

import org.apache.commons.collections.map.MultiValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin's application service. Requested once per IDE by the startup activity, it loads the
 * servers, registers the editor listeners, starts the periodic senders, fills the status bar, checks
 * for updates and asks for a login when no server is registered.
 */
@Service
public final class ZalviVoMetrics {
    /**
     * Public because other classes, ApiClient among them, log through this same logger.
     */
    public static final Logger log = LoggerFactory.getLogger(ZalviVoMetrics.class);
    /**
     * Resolved once when the class loads, from the installed plugin registered under this id, and
     * written to the log by the constructor.
     */
    public static final String VERSION = PluginManagerCore.getPlugin(PluginId.getId("kz.zalvivo.intellij.plugin")).getVersion();
    public static final String IDE_VERSION = ApplicationInfo.getInstance().getFullApplicationName();
    /**
     * Appended to each server's base URL by sendHeartbeats when it posts a batch.
     */
    private static final String HEARTBEATS_PATH = "/v1/heartbeats";

    /**
     * Servers whose widgets initStatusBar has seen, so a widget of a removed server can be taken away.
     */
    private static final Set<String> widgetServerKeys = ConcurrentHashMap.newKeySet();
    /**
     * Both flags are read only by the deferred login check in the constructor; volatile so a value
     * written through the setters on any thread is seen there.
     */
    private static volatile boolean isSettingsWindowOpen = false;
    private static volatile boolean isLoginPageCanceled = false;

    /**
     * Servers are loaded first because appendHeartbeat, sendHeartbeats, initStatusBar and the
     * update checks all iterate ServerRegistry.getAllServers(); with an empty registry, events are
     * dropped and no widgets appear.
     */
    public ZalviVoMetrics() {
        log.info("Starting ZalviVo Metrics {} in {}", VERSION, IDE_VERSION);
        ServerRegistry.loadServers();
        registerListeners();
        DataBaseActions.start();
        ExecutionActions.start();
        ExceptionActions.start();
        // First run after 60 seconds, then 60 seconds after the previous run ends, so a slow send
        // (each post may wait up to 30 seconds per server) delays the next run rather than
        // overlapping it.
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                ZalviVoMetrics::sendHeartbeats, 60L, 60L, TimeUnit.SECONDS);
        initStatusBar();
        // One update check per registered server, each against that server's own URL.
        for (ServerConfig server : ServerRegistry.getAllServers()) {
            PluginUtils.checkForUpdates(server.getUrl());
        }
        // Deferred to the event thread, so the condition is evaluated only then: a server
        // registered or a flag set in the meantime still prevents the prompt.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (ServerRegistry.getFirstServer() == null && !isLoginPageCanceled && !isSettingsWindowOpen) {
                new LoginDialog(null).showDialog();
            }
        });
    }

    private static void registerListeners() {
        // The disposable is local and has no parent, so the four listeners stay registered for the
        // life of the application.
        Disposable disposable = Disposer.newDisposable();
        // The multicaster forwards events from every editor in every project, so one listener of
        // each kind covers all open files.
        EditorEventMulticaster multicaster = EditorFactory.getInstance().getEventMulticaster();
        multicaster.addDocumentListener(new DocumentHeartbeatListener(), disposable);
        multicaster.addCaretListener(new CaretListenerImpl(), disposable);
        multicaster.addEditorMouseListener(new EditorMouseListenerImpl(), disposable);
        multicaster.addVisibleAreaListener(new VisibleAreaHeartbeatListener(), disposable);
    }

    /**
     * Seconds since the epoch with millisecond precision: 1700000000123 ms becomes 1700000000.123.
     */
    public static BigDecimal getCurrentTimestamp() {
        return BigDecimal.valueOf(System.currentTimeMillis()).movePointLeft(3);
    }

    public static void clearFile(File file) throws IOException {
        FileUtils.clearFile(file);
    }

    public static void debugException(Exception e) {
        log.debug("Exception: {}", e.getMessage(), e);
    }

    /**
     * True while none of the IDE's windows has focus.
     */
    public static boolean isAppInactive() {
        return !ApplicationManager.getApplication().isActive();
    }

    public static VirtualFile getVirtualFile(Document document) {
        return FileDocumentManager.getInstance().getFile(document);
    }

    /**
     * The open project whose editor shows the document's file or whose base path holds it.
     */
    public static Project getProject(Document document) {
        // Documents with no backing file, such as in-memory editors, belong to no project.
        VirtualFile file = getVirtualFile(document);
        if (file == null) return null;
        // The first open project that matches wins, in the order getOpenProjects returns them.
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            if (Arrays.asList(FileEditorManager.getInstance(project).getSelectedFiles()).contains(file)
                    || project.getBasePath() != null && file.getPath().startsWith(project.getBasePath())) {
                return project;
            }
        }
        return null;
    }

    /**
     * Accepts null, so callers can use it as a single guard before touching the project.
     */
    public static boolean isProjectUninitialized(Project project) {
        return project == null || project.isDisposed() || !project.isInitialized();
    }

    public static VirtualFile getCurrentVirtualFile(Project project) {
        VirtualFile[] files = FileEditorManager.getInstance(project).getSelectedFiles();
        // Only the first selected file counts; null when no editor is open.
        return files.length > 0 ? files[0] : null;
    }

    public static Module getCurrentModule(Project project, VirtualFile file) {
        // Null when there is no file or when the file lies outside every module.
        return file == null ? null : ModuleUtilCore.findModuleForFile(file, project);
    }

    public static LineStatistics getLineStatistics(Document document) {
        LineStatistics lineStatistics = new LineStatistics();
        // Only the line count is set here; the caret overload below adds the position.
        lineStatistics.setLineCount(document.getLineCount());
        return lineStatistics;
    }

    /**
     * Adds the caret's line and column, both counted from 1, where there is an editor.
     */
    public static LineStatistics getLineStatistics(Document document, Editor editor) {
        LineStatistics lineStatistics = getLineStatistics(document);
        if (editor != null) {
            LogicalPosition position = editor.getCaretModel().getLogicalPosition();
            lineStatistics.setLineNumber(position.line + 1);
            lineStatistics.setCursorPosition(position.column + 1);
        }
        return lineStatistics;
    }

    /**
     * File and project are dereferenced, so both must be non-null. The same Heartbeat instance
     * goes to every server queue, carrying one path, project name and timestamp. With no server
     * registered, the event is dropped.
     */
    public static void appendHeartbeat(VirtualFile file, Project project, boolean isWrite, LineStatistics lineStatistics) {
        Heartbeat heartbeat = new Heartbeat(file.getPath(), project.getName(), isWrite, lineStatistics, getCurrentTimestamp());
        for (ServerConfig server : ServerRegistry.getAllServers()) {
            server.getHeartbeats().add(heartbeat);
        }
    }

    /**
     * Sends each server's queued heartbeats together with its file backlog. A failed send keeps them
     * all, encrypted, in the heartbeat file for a later run. Catching here keeps the scheduled task
     * alive.
     */
    private static void sendHeartbeats() {
        for (ServerConfig server : ServerRegistry.getAllServers()) {
            // The per-server backlog file; File.length() is 0 both for an empty file and for one
            // that does not exist.
            File file = server.getHeartbeatFile(false);
            List<Heartbeat> heartbeats = new ArrayList<>();
            // Drains the queue into a local list, so events appended after this point wait in the
            // queue for the next run.
            while (!server.getHeartbeats().isEmpty())
                heartbeats.add(server.getHeartbeats().poll());
            // Servers with nothing new and no backlog get no request and no running indicator.
            if (heartbeats.isEmpty() && file.length() == 0)
                continue;

            // The running flag brackets the whole send so widgets can show activity; finally
            // resets it even when reading the backlog throws.
            server.setRunning(true);
            updateWidgets(server);
            try {
                if (file.length() != 0)
                    heartbeats.addAll(0, Arrays.asList(JsonUtils.fromJson(AesCipher.decrypt(Files.readString(file.toPath())), Heartbeat[].class)));
                try {
                    ApiClient.sendEventsToServer(server, heartbeats, HEARTBEATS_PATH);
                    // The backlog is emptied only after a successful post; sendRequest throws on
                    // any status other than 200.
                    clearFile(file);
                } catch (Exception e) {
                    log.error("Failed to send heartbeats to server {}, keeping them in {}: {}", server.getServerKey(), file, e.getMessage());
                    // Overwrites the file with the whole combined batch, which already contains
                    // the earlier backlog, so nothing is saved twice.
                    Files.writeString(file.toPath(), AesCipher.encrypt(JsonUtils.toJson(heartbeats)));
                }
            } catch (Exception e) {
                // Covers failures to read, decrypt or parse the backlog and to write it back.
                log.error("Error processing heartbeats: ", e);
            } finally {
                server.setRunning(false);
                updateWidgets(server);
            }
        }
    }

    /**
     * In every open project's status bar: adds a widget for each server that shows the status bar
     * and has none, removes the widgets of servers that turned it off or are gone, then refreshes.
     */
    public static void initStatusBar() {
        // Keys are captured once and used both to spot widgets of removed servers and as the new
        // contents of widgetServerKeys.
        List<String> serverKeys = Arrays.asList(ServerRegistry.getServerKeys());
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
            if (statusBar == null) continue;
            for (ServerConfig server : ServerRegistry.getAllServers()) {
                if (!server.isStatusBarEnabled()) {
                    statusBar.removeWidget(server.getServerKey());
                } else if (statusBar.getWidget(server.getServerKey()) == null) {
                    statusBar.addWidget(new ZalviVoStatusbarWidget(project, server.getServerKey()));
                }
            }
            // At this point widgetServerKeys still holds the previous call's keys, so a key
            // missing from the current registry marks a removed server; on the first call the set
            // is empty and nothing is removed.
            for (String key : widgetServerKeys) {
                if (!serverKeys.contains(key)) statusBar.removeWidget(key);
            }
        }
        // Replaced only after every project is processed, so all projects compare against the same
        // previous set.
        widgetServerKeys.clear();
        widgetServerKeys.addAll(serverKeys);
        fetchTodayStats();
    }

    /**
     * Refreshes every widget off the Swing thread, since each refresh asks the server.
     */
    public static void fetchTodayStats() {
        // All servers are refreshed one after another on a single pooled thread, so a slow server
        // delays the widgets of the servers after it.
        ApplicationManager.getApplication().executeOnPooledThread(() -> ServerRegistry.getAllServers().forEach(ZalviVoMetrics::updateWidgets));
    }

    private static void updateWidgets(ServerConfig server) {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
            // The pattern match skips missing widgets and widgets of other types. This runs on the
            // scheduler thread from sendHeartbeats and on a pooled thread from fetchTodayStats,
            // not on the event thread.
            if (statusBar != null && statusBar.getWidget(server.getServerKey()) instanceof ZalviVoStatusbarWidget widget) {
                widget.updateStatus(server);
            }
        }
    }

    /**
     * Status of each project name: asked of the server where it has git enabled, ISSUES for all
     * when that call fails, and ACTIVE for all otherwise.
     */
    public static Map<String, ProjectStatus> fetchTodayStatusIcon(ServerConfig config, MultiValueMap projects) {
        // Used when git is disabled; ISSUES replaces it only when the server call fails.
        ProjectStatus status = ProjectStatus.ACTIVE;
        if (config.isGitEnabled()) {
            try {
                // The server's map is returned as is, so names the server did not report have no
                // entry.
                return ApiClient.isProjectsBelongsToCompany(config, projects);
            } catch (Exception e) {
                log.error("Failed to fetch project statuses from server {}: {}", config.getServerKey(), e.getMessage());
                status = ProjectStatus.ISSUES;
            }
        }
        Map<String, ProjectStatus> statuses = new HashMap<>();
        // MultiValueMap.values() flattens every key's collection: for {app=[app, app-copy],
        // lib=[lib]}, each of app, app-copy and lib gets the same status. Values are cast, so they
        // must be Strings.
        for (Object projectName : projects.values()) {
            statuses.put((String) projectName, status);
        }
        return statuses;
    }

    public static void openDashboardWebsite(String url) {
        BrowserUtil.browse(url);
    }

    public static void setIsSettingsWindowOpen(boolean isOpen) {
        // The setters only write the flags; the login check in the constructor reads them.
        isSettingsWindowOpen = isOpen;
    }

    public static void setIsLoginPageCanceled(boolean isCanceled) {
        isLoginPageCanceled = isCanceled;
    }
}
