package kz.zalvivo.plugins.metrics.update;

import com.intellij.openapi.project.Project;

import java.io.File;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.URIish;

public final class RepoPathParser {

    private RepoPathParser() {
        throw new IllegalStateException(getClass().getSimpleName() + " is Utility class");
    }

    /**
     * Reads the git repository at basePath. Returns {path of the "origin" remote without host and
     * ".git", current branch}; the path is null without that remote, and the array is empty
     * without a repository.
     */
    public static String[] parsePath(String basePath) {
        try (Repository repository = new FileRepositoryBuilder()
                .setGitDir(new File(basePath, ".git"))
                .setMustExist(true)
                .build()) {
            String url = repository.getConfig().getString("remote", "origin", "url");
            String path = null;
            if (url != null) {
                // "https://host/group/repo.git" and "git@host:group/repo.git" both give "group/repo".
                path = new URIish(url).getPath().replaceAll("^/+", "").replaceAll("\\.git$", "");
            }
            return new String[]{path, repository.getBranch()};
        } catch (Exception e) {
            ZalviVoMetrics.log.debug("No git repository read at {}: {}", basePath, e.getMessage());
            return new String[0];
        }
    }

    /**
     * The remote repository path of the project, or its name where there is none.
     */
    public static String parse(Project project) {
        String[] parsed = parsePath(project.getBasePath());
        return parsed.length > 0 && parsed[0] != null ? parsed[0] : project.getName();
    }
}
