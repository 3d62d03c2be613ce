/*
 * Watches the project's git HEAD reflog file and reports the newest commit to every registered
 * server. The constructor loads the last reported hash from project properties. It then starts a
 * WatchService on the .git/logs folder, with up to three attempts. A pooled thread blocks on that
 * service, and each modification of the HEAD log file runs checkNewCommits, which reads the newest
 * reflog entry with JGit inside a read action. A commit whose hash differs from lastCommit is sent
 * on another pooled thread as an encrypted one-element JSON list. Its hash is then persisted.
 * stopWatching and dispose clear the running flag and close the service, which ends the watch
 * thread.
 */
package kz.zalvivo.plugins.metrics.listeners.watcher;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Disposer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.CommitRequestDto;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.update.AesCipher;
import kz.zalvivo.plugins.metrics.update.JsonUtils;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class GitCommitWatcher implements Disposable {
    /**
     * Default when no hash is stored; it can never equal a commit hash, so the first commit seen
     * without saved state is always reported.
     */
    private static final String NO_COMMIT_MARKER = "NO_COMMIT";
    /**
     * Appended to the base path; the parent folder is what gets registered for events, and the
     * file name is what events are matched against.
     */
    private static final String GIT_LOG_PATH = "/.git/logs/HEAD";
    private static final String COMMIT_ENDPOINT = "/worklog/commit";
    /**
     * Replaced on every registration attempt, read by the watch thread and closed by stopWatching.
     */
    private WatchService watchService;
    /**
     * Hash last sent or loaded; compared and updated in checkNewCommits on the watch thread.
     */
    private String lastCommit;
    /**
     * volatile so the watch thread sees the false written by stopWatching without locking.
     */
    private volatile boolean running = true;

    private final Project project;
    private final Disposable disposable;
    private final Path logPath;
    private final String basePath;
    private final String projectName;

    public GitCommitWatcher(Project project) {
        this.project = project;
        this.disposable = Disposer.newDisposable();
        this.basePath = project.getBasePath();
        this.projectName = project.getName();
        this.logPath = Paths.get(basePath + GIT_LOG_PATH);
        // Loaded before the watch starts, so the first event is compared against the stored hash.
        this.lastCommit = loadLastCommit();

        ZalviVoMetrics.log.info("GitWatcher initialized for project: {}", projectName);

        project.getMessageBus().connect().subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
            @Override
            public void projectClosed(@NotNull Project p) {
                ZalviVoMetrics.log.info("Project closed: {}", p.getName());
            }
        });

        // Runs inside the constructor, so any retry sleeps delay whoever first requests this
        // service.
        startWatchWithRetry();
    }

    private void startWatchWithRetry() {
        final int maxRetries = 3;
        int attempt = 0;

        while (attempt < maxRetries) {
            try {
                registerWatchService();
                startWatchThread();
                ZalviVoMetrics.log.info("WatchService started for project: {}", projectName);
                return;
            } catch (NoSuchFileException e) {
                // No .git/logs folder: the project has no git history to watch, so there is no retry.
                return;
            } catch (IOException e) {
                attempt++;
                ZalviVoMetrics.log.error("Attempt {}/{}: Failed to start WatchService for project {}: message - {}, class - {}", attempt, maxRetries, projectName, e.getMessage(), e.getClass().getSimpleName());
                // After the first failure attempt is 1, so the wait is 2^1 × 1000 = 2000 ms, and
                // after the second it is 4000 ms. The third failure skips the sleep, leaves the
                // loop and reaches the final error log.
                if (attempt < maxRetries) {
                    // Exponential backoff between attempts
                    long delay = (long) Math.pow(2, attempt) * 1000;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so callers can still see it, then stops
                        // without writing the final error log.
                        Thread.currentThread().interrupt();
                        ZalviVoMetrics.log.error("Thread interrupted during sleep between retries: message - {}, class- {}", ie.getMessage(), ie.getClass().getName());
                        return;
                    }
                }
            }
        }
        ZalviVoMetrics.log.error("Failed to start WatchService for Git log file in project {} after {} attempts", projectName, maxRetries);
    }

    private void registerWatchService() throws IOException {
        // Any earlier service is closed before a new one is made, so a retry or restart does not
        // leave a service open.
        if (watchService != null) {
            watchService.close();
        }
        watchService = FileSystems.getDefault().newWatchService();
        // The parent directory is registered because a WatchService watches directories, not
        // single files; each event's context is a file name relative to that directory.
        logPath.getParent().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
    }

    private void startWatchThread() {
        // Runs on a pooled thread because take() blocks until a key is signalled or the service is
        // closed.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            while (running) {
                try {
                    WatchKey key = watchService.take();
                    processWatchKey(key);
                } catch (InterruptedException e) {
                    ZalviVoMetrics.log.error("WatchService interrupted: message - {}, class - {}", e.getMessage(), e.getClass().getName());
                    Thread.currentThread().interrupt();
                    break;
                } catch (ClosedWatchServiceException e) {
                    // Unless stopWatching closed it, startWatchWithRetry opens a new service and a
                    // new thread, so this thread stops.
                    if (!running) break;
                    ZalviVoMetrics.log.warn("WatchService closed unexpectedly, restarting...");
                    // The restart runs on this pooled thread, so its backoff sleeps happen here;
                    // the new service gets its own new thread.
                    startWatchWithRetry();
                    break;
                }
            }
        });
    }

    private void processWatchKey(final WatchKey key) {
        for (WatchEvent<?> event : key.pollEvents()) {
            // Only modifications whose file name equals the log file's name count; other files in
            // the logs folder are ignored.
            if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY && ((Path) event.context()).equals(logPath.getFileName())) {
                ZalviVoMetrics.log.info("Detected changes in Git log file for project: {}", projectName);
                checkNewCommits();
            }
        }
        // Resetting returns the key to the ready state; without it the service delivers no further
        // events for this directory.
        key.reset();
    }

    private void checkNewCommits() {
        // Repository and Git are closed by try-with-resources on every path, including failures.
        ApplicationManager.getApplication().runReadAction(() -> {
            try (
                    final Repository repository = new FileRepositoryBuilder()
                            .setGitDir(new File(basePath, ".git"))
                            .readEnvironment()
                            .findGitDir()
                            .build();
                    final Git git = new Git(repository)
            ) {

                // Only the commit named by the newest entry of HEAD's reflog is read: git appends
                // that entry before it moves HEAD. If several commits land between checks, only
                // the latest is sent.
                final LogCommand logCommand = git.log().add(repository.getReflogReader(Constants.HEAD).getLastEntry().getNewId()).setMaxCount(1);
                Iterator<RevCommit> commits = logCommand.call().iterator();

                if (commits.hasNext()) {
                    RevCommit commit = commits.next();
                    final String commitHash = commit.getName();

                    // Writes that leave HEAD on the same commit produce an equal hash and send
                    // nothing, while a checkout to another commit counts as new.
                    if (!Objects.equals(commitHash, lastCommit)) {
                        lastCommit = commitHash;
                        // The branch is read here, at detection time, rather than later on the
                        // sending thread.
                        final String branch = repository.getBranch();
                        // Sent on a pooled thread, outside the read action, so slow servers do not
                        // hold the read lock. The hash is saved whether or not any server accepts it.
                        ApplicationManager.getApplication().executeOnPooledThread(() -> sendCommit(commit, branch));
                        saveLastCommit(lastCommit);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged; the next change to the log file triggers a fresh
                // check.
                ZalviVoMetrics.log.error("Exception while checking for new commits in project {}: message- {}, class - {}", projectName, e.getMessage(), e.getClass().getSimpleName());
            }
        });
    }

    /**
     * Clearing running before closing means the watch thread's ClosedWatchServiceException handler
     * sees false and exits instead of restarting.
     */
    public void stopWatching() {
        this.running = false;
        try {
            if (watchService != null) {
                watchService.close();
            }
        } catch (IOException e) {
            ZalviVoMetrics.log.error("Error closing WatchService: {}", e.getMessage(), e);
        }
    }

    private void saveLastCommit(String commitHash) {
        ZalviVoMetrics.log.info("Saving last commit to Git log in project {}: {}", projectName, commitHash);
        // Stored in the project's properties under stateKey, so the hash outlasts an IDE restart.
        PropertiesComponent.getInstance(project).setValue(stateKey(), commitHash);
    }

    private String loadLastCommit() {
        String commitHash = PropertiesComponent.getInstance(project).getValue(stateKey(), NO_COMMIT_MARKER);
        ZalviVoMetrics.log.info("Last commit from Git log for project {}: {}", projectName, commitHash);
        return commitHash;
    }

    // Property key derived from the project's base path
    private String stateKey() {
        if (basePath != null) {
            // Base64 keeps path separators out of the key; for example a base path of /a gives
            // lastKnownCommit:L2E=.
            return "lastKnownCommit:" + Base64.getEncoder().encodeToString(basePath.getBytes());
        }
        // Every project without a base path shares this single key.
        return "lastKnownCommit:default";
    }

    public void dispose() {
        stopWatching();
        Disposer.dispose(disposable);
    }

    private void sendCommit(RevCommit commit, String branch) {
        ZalviVoMetrics.log.info("Processing new commit for project {} branch {}", projectName, branch);

        // JGit gives the commit time in seconds since the epoch. A root commit has no parent, so
        // its parent field is sent as null.
        final CommitRequestDto requestDto = new CommitRequestDto(
                BigDecimal.valueOf(commit.getCommitTime()),
                commit.getName(),
                commit.getParentCount() > 0 ? commit.getParent(0).getName() : null,
                projectName,
                branch,
                commit.getAuthorIdent().getName(),
                commit.getShortMessage()
        );

        // Declared outside the loop, so the same payload is encrypted again for each server and
        // then sent to that server.
        String encrypted = null;
        for (ServerConfig serverConfig : ServerRegistry.getAllServers()) {

            try {
                // The DTO is wrapped in a one-element list before serialising, so the encrypted
                // text is a JSON array.
                encrypted = AesCipher.encrypt(JsonUtils.GSON.toJson(Collections.singletonList(requestDto)));
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException |
                     BadPaddingException | InvalidKeyException e) {
                ZalviVoMetrics.log.error("Exception while encrypting commit for branch {} in project {}: message - {}, class - {}", branch, projectName, e.getMessage(), e.getClass().getSimpleName());
            }

            // Each server's send is caught separately, and a failure is only logged; unlike
            // execution events, commits are not queued for retry.
            try {
                ApiClient.sendJsonStringToServer(serverConfig, encrypted, COMMIT_ENDPOINT);
            } catch (Exception e) {
                ZalviVoMetrics.log.error("Exception while sending commit for branch {} in project {}: message - {},class - {}", branch, projectName, e.getMessage(), e.getClass().getSimpleName());
            }
        }
    }
}
