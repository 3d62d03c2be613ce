// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.console.session;

import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.openapi.project.Project;

public final class DatabaseSession {
    public record State(boolean isFinalized) {}

    private final Project project;
    private final DatabaseConnectionPoint connectionPoint;
    private volatile String title;
    private volatile State state = new State(false);

    public DatabaseSession(Project project, DatabaseConnectionPoint connectionPoint, String title) {
        this.project = project;
        this.connectionPoint = connectionPoint;
        this.title = title;
    }

    public Project getProject() { return project; }
    public DatabaseConnectionPoint getConnectionPoint() { return connectionPoint; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public State getState() { return state; }
    public void setState(State state) { this.state = state; }
}
