package kz.zalvivo.plugins.metrics.update;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import kz.zalvivo.plugins.metrics.TestIde;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RepoPathParserTest {

    @Test
    void readsTheOriginPathAndBranch() {
        assertArrayEquals(new String[]{"zalvivo/metrics-demo", "main"}, RepoPathParser.parsePath(TestIde.PROJECT.getBasePath()));
        assertEquals("zalvivo/metrics-demo", RepoPathParser.parse(TestIde.PROJECT));
    }

    @Test
    void readsAnScpStyleRemoteAndGivesNoPathWithoutARemoteOrRepository() throws Exception {
        File dir = Files.createTempDirectory(TestIde.ROOT, "repo").toFile();
        try (Git git = Git.init().setDirectory(dir).setInitialBranch("dev").call()) {
            assertArrayEquals(new String[]{null, "dev"}, RepoPathParser.parsePath(dir.getPath()));
            StoredConfig config = git.getRepository().getConfig();
            config.setString("remote", "origin", "url", "git@git.example:team/shop/backend.git");
            config.save();
        }
        assertArrayEquals(new String[]{"team/shop/backend", "dev"}, RepoPathParser.parsePath(dir.getPath()));
        assertEquals(0, RepoPathParser.parsePath(Files.createTempDirectory(TestIde.ROOT, "plain").toString()).length);
    }
}
