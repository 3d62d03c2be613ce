package kz.zalvivo.plugins.metrics.listeners.watcher;

import java.io.File;

import kz.zalvivo.plugins.metrics.TestIde;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import static kz.zalvivo.plugins.metrics.TestIde.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;

class GitCommitWatcherTest {

    @Test
    void aNewCommitReachesTheServerOnce() throws Exception {
        TestIde.removeAllServers();
        TestIde.login(TestIde.URL);
        String hash;
        try (Git git = Git.open(new File(PROJECT.getBasePath()))) {
            hash = git.commit().setAllowEmpty(true).setMessage("Add orders").setAuthor("Dev", TestIde.LOGIN).call().getName();
        }
        TestIde.await(() -> count(hash) > 0);
        Thread.sleep(1000);
        assertEquals(1, count(hash));
    }

    private static long count(String hash) {
        try {
            return TestIde.received("/worklog/commit").stream().filter(line -> line.contains(hash)).count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
