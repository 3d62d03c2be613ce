/*
 * Locates the database connection and console session behind a data grid by parsing the grid's
 * display name. The name between brackets is matched against the names of currently active
 * connections, and the session is then looked up for the grid's project and that connection point.
 */
package kz.zalvivo.plugins.metrics.update;

import com.intellij.database.console.session.DatabaseSession;
import com.intellij.database.console.session.DatabaseSessionManager;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionManager;
import com.intellij.database.datagrid.DataGrid;

import java.util.List;

public class DataGridUtils {

    private DataGridUtils() {
        throw new IllegalStateException("Utility class cannot be instantiated " + getClass().getSimpleName());
    }

    /**
     * Takes the text between the first [ and the last ]: "users [prod]" gives prod. Without a
     * closing bracket the end index is -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String extractConnectionName(DataGrid dataGrid) {
        String displayName = dataGrid.getDisplayName();
        int startIndex = displayName.indexOf("[");
        int endIndex = displayName.lastIndexOf("]");
        return displayName.substring(startIndex + 1, endIndex);
    }

    /**
     * Takes the text after the first colon up to the last space: "s:users [prod]" gives users.
     */
    public static String extractTableName(DataGrid dataGrid) {
        String displayName = dataGrid.getDisplayName();
        int startIndex = displayName.indexOf(":");
        int endIndex = displayName.lastIndexOf(" ");
        return displayName.substring(startIndex + 1, endIndex);
    }

    /**
     * Returns the first active connection whose point name equals the extracted name, else throws
     * IllegalArgumentException; connections that are not active are never considered.
     */
    public static DatabaseConnection findConnection(DataGrid dataGrid) {
        String connectionName = extractConnectionName(dataGrid);
        List<? extends DatabaseConnection> activeConnections = DatabaseConnectionManager.getInstance().getActiveConnections();
        for (DatabaseConnection databaseConnection : activeConnections) {
            if (databaseConnection.getConnectionPoint().getName().equals(connectionName)) {
                return databaseConnection;
            }
        }
        throw new IllegalArgumentException("No active connection found!");
    }

    public static DatabaseSession findSession(DataGrid dataGrid) {
        DatabaseConnection databaseConnection = findConnection(dataGrid);
        return DatabaseSessionManager.getSession(dataGrid.getProject(), databaseConnection.getConnectionPoint());
    }
}
