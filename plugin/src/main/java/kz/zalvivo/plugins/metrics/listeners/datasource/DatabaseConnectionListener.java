/*
 * Relays connection manager callbacks to DatasourceEventsFactory. Every connection change is
 * pushed with its added or removed flag, and every failure is pushed with its connection point and
 * error message.
 */
package kz.zalvivo.plugins.metrics.listeners.datasource;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionManager;
import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.openapi.project.Project;

import kz.zalvivo.plugins.metrics.servers.DatasourceEventsFactory;

import org.jetbrains.annotations.NotNull;

public final class DatabaseConnectionListener implements DatabaseConnectionManager.Listener {
    @Override
    public void connectionChanged(@NotNull DatabaseConnection databaseConnection, boolean isAdded) {
        DatasourceEventsFactory.pushConnectionSuccessEvent(databaseConnection, isAdded);
    }

    @Override
    public void connectionFailed(@NotNull Project project, @NotNull DatabaseConnectionPoint connectionPoint, @NotNull Throwable th) {
        // Only the throwable's message is passed on, and it can be null for exceptions created
        // without one; the stack trace is not forwarded.
        DatasourceEventsFactory.pushConnectionFailedEvent(connectionPoint, th.getMessage());
    }
}
