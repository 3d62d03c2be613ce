// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.dataSource;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DatabaseConnectionManager {
    /** Application-level: connections opened, closed or failed. */
    public static final Topic<Listener> TOPIC = Topic.create("database connections", Listener.class);
    private static final DatabaseConnectionManager INSTANCE = new DatabaseConnectionManager();
    private final List<DatabaseConnection> active = new CopyOnWriteArrayList<>();

    private DatabaseConnectionManager() {}

    public static DatabaseConnectionManager getInstance() { return INSTANCE; }
    public List<DatabaseConnection> getActiveConnections() { return List.copyOf(active); }

    /** Makes the connection active and publishes {@code connectionChanged(connection, true)}. */
    public void addConnection(DatabaseConnection connection) {
        active.add(connection);
        ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).connectionChanged(connection, true);
    }

    /** Drops the connection and publishes {@code connectionChanged(connection, false)}. */
    public void removeConnection(DatabaseConnection connection) {
        if (active.remove(connection)) {
            ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).connectionChanged(connection, false);
        }
    }

    public interface Listener {
        default void connectionChanged(DatabaseConnection connection, boolean added) {}
        default void connectionFailed(Project project, DatabaseConnectionPoint connectionPoint, Throwable error) {}
    }
}
