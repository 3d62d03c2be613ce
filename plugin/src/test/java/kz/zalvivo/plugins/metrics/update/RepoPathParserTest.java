/*
 * Checks how a repository path and branch are read from a directory's git config. A fresh
 * repository on branch dev gives a null path until a remote is set, and the project name then
 * falls back to the directory name. An scp-style origin URL gives the path without its host and
 * .git suffix. A directory without a repository gives an empty array.
 */
package kz.zalvivo.plugins.metrics.update;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.File;
import java.nio.file.Files;

import kz.zalvivo.plugins.metrics.TestIde;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RepoPathParserTest {

    @Test
    void readsAnScpStyleRemoteAndFallsBackWithoutARemoteOrRepository() throws Exception {
        File dir = Files.createTempDirectory(TestIde.ROOT, "shop").toFile();
        Project project = ProjectManager.getInstance().openProject(dir.toPath());
        try (Git git = Git.init().setDirectory(dir).setInitialBranch("dev").call()) {
            assertArrayEquals(new String[]{null, "dev"}, RepoPathParser.parsePath(dir.getPath()));
            assertEquals(dir.getName(), RepoPathParser.parse(project));
            StoredConfig config = git.getRepository().getConfig();
            config.setString("remote", "origin", "url", "git@git.example:team/shop/backend.git");
            config.save();
        } finally {
            // The project is closed even if an assertion fails, so it does not linger into other
            // tests.
            ProjectManager.getInstance().closeAndDispose(project);
        }
        assertArrayEquals(new String[]{"team/shop/backend", "dev"}, RepoPathParser.parsePath(dir.getPath()));
        assertEquals(0, RepoPathParser.parsePath(Files.createTempDirectory(TestIde.ROOT, "plain").toString()).length);
    }
}
