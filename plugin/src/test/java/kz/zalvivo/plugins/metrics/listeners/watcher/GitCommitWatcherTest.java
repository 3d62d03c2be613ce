/*
 * Checks the git commit watcher end to end and how it shuts down. One test makes an empty commit
 * in the test project's repository and counts how often its hash reaches the server's commit
 * endpoint. The other starts a watcher, finds its thread by a stack frame and disposes it. It then
 * reads the private watchService field by reflection to confirm the service was closed.
 */
package kz.zalvivo.plugins.metrics.listeners.watcher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kz.zalvivo.plugins.metrics.TestIde;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import static kz.zalvivo.plugins.metrics.TestIde.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GitCommitWatcherTest {

    @Test
    void aNewCommitReachesTheServerOnce() throws Exception {
        TestIde.removeAllServers();
        TestIde.login(TestIde.URL);
        String hash;
        try (Git git = Git.open(new File(PROJECT.getBasePath()))) {
            hash = git.commit().setAllowEmpty(true).setMessage("Add orders").setAuthor("Dev", TestIde.LOGIN).call().getName();
        }
        // Waits for the first report, then gives late duplicates one second to arrive before
        // requiring exactly one.
        TestIde.await(() -> count(hash) > 0);
        Thread.sleep(1000);
        assertEquals(1, count(hash));
    }

    @Test
    void aDisposedWatcherOpensNoNewWatchService() throws Exception {
        Set<Thread> before = watchThreads();
        GitCommitWatcher watcher = new GitCommitWatcher(PROJECT);
        // The new watcher's thread is whichever watch-loop thread was not running before the
        // watcher was created.
        TestIde.await(() -> !before.containsAll(watchThreads()));
        Thread watchThread = watchThreads().stream().filter(thread -> !before.contains(thread)).findFirst().orElseThrow();

        watcher.dispose();
        TestIde.await(() -> !watching(watchThread));
        Field watchService = GitCommitWatcher.class.getDeclaredField("watchService");
        watchService.setAccessible(true);
        // poll on a closed WatchService throws ClosedWatchServiceException, so this passes only if
        // dispose closed the service.
        assertThrows(ClosedWatchServiceException.class, ((WatchService) watchService.get(watcher))::poll);
    }

    private static Set<Thread> watchThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(GitCommitWatcherTest::watching).collect(Collectors.toSet());
    }

    /** Whether the thread runs a watcher's watch loop. */
    private static boolean watching(Thread thread) {
        // A thread counts as a watcher thread when any frame's method name begins with
        // lambda$startWatchThread.
        return Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().startsWith("lambda$startWatchThread"));
    }

    private static long count(String hash) {
        try {
            return TestIde.received("/worklog/commit").stream().filter(line -> line.contains(hash)).count();
        } catch (Exception e) {
            // Wraps the checked failure so count can be used inside an await condition.
            throw new IllegalStateException(e);
        }
    }
}
