// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProjectManager {
    public static final Topic<ProjectManagerListener> TOPIC = Topic.create("Project open and close events", ProjectManagerListener.class);
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> openProjects = new CopyOnWriteArrayList<>();

    private ProjectManager() {}

    public static ProjectManager getInstance() { return INSTANCE; }
    public static ProjectManager getInstanceIfCreated() { return INSTANCE; }
    public Project[] getOpenProjects() { return openProjects.toArray(new Project[0]); }

    /** Opens a folder as an initialized project named after the folder (startup activities are the IDE's part). */
    public Project openProject(Path dir) {
        Project project = new Project(dir);
        openProjects.add(project);
        project.markInitialized();
        return project;
    }

    /** Publishes {@code projectClosed} on the application bus (it reaches project buses too), then disposes the project. */
    public boolean closeAndDispose(Project project) {
        if (!openProjects.remove(project)) {
            return false;
        }
        try {
            ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectClosed(project);
        } finally {
            project.dispose();
        }
        return true;
    }
}
