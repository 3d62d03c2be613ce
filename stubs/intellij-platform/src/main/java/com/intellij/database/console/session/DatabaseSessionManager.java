// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.console.session;

import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseSessionManager {
    private static final List<DatabaseSession> SESSIONS = new ArrayList<>();

    private DatabaseSessionManager() {}

    /** The project's session on the connection point, created (titled after the point) on first request. */
    public static synchronized DatabaseSession getSession(Project project, DatabaseConnectionPoint point) {
        for (DatabaseSession session : SESSIONS) {
            if (session.getProject() == project && session.getConnectionPoint() == point) {
                return session;
            }
        }
        DatabaseSession session = new DatabaseSession(project, point, point.getName());
        SESSIONS.add(session);
        return session;
    }
}
