/*
 * Forwards database connection manager notifications to DatasourceEventsFactory. Every connection
 * state change, whether connecting or disconnecting, goes to recordConnectionSuccess with the
 * connected flag, and each failure goes to recordConnectionFailure.
 */
package kz.zalvivo.plugins.metrics.listeners.datasource;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionManager;
import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.openapi.project.Project;

import kz.zalvivo.plugins.metrics.datasource.DatasourceEventsFactory;

import org.jetbrains.annotations.NotNull;

public final class DatabaseConnectionListener implements DatabaseConnectionManager.Listener {

    @Override
    public void connectionChanged(@NotNull DatabaseConnection databaseConnection, boolean connected) {
        DatasourceEventsFactory.recordConnectionSuccess(databaseConnection,connected) ;
    }

    @Override
    public void connectionFailed(@NotNull Project project, @NotNull DatabaseConnectionPoint connectionPoint, @NotNull Throwable th){
        // Only the throwable's message is passed on, and Throwable.getMessage may return null; the
        // project argument is not used.
        DatasourceEventsFactory.recordConnectionFailure(connectionPoint, th.getMessage());
    }
}
