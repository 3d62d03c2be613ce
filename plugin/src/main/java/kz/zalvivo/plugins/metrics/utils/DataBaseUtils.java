/*
 * Reads database details out of a data grid's display name. The text between the first '[' and the
 * last ']' is the connection title, and the text between the first ':' and the last space is the
 * table name. The title is then matched against the names of the active connections to find a
 * connection, and that connection gives the project's session.
 */
package kz.zalvivo.plugins.metrics.utils;

import com.intellij.database.console.session.DatabaseSession;
import com.intellij.database.console.session.DatabaseSessionManager;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionManager;
import com.intellij.database.datagrid.DataGrid;

public class DataBaseUtils {

    private DataBaseUtils() {
        throw new IllegalStateException("Utility class cannot be instantiated " + getClass().getSimpleName());
    }

    public static String getConnectionTitle(DataGrid dataGrid) {
        String title = dataGrid.getDisplayName();
        // For "db: users [local]" this returns "local". If there is no '[' or ']', indexOf gives
        // -1 and the call substring(0, -1) throws StringIndexOutOfBoundsException.
        return title.substring(title.indexOf("[") + 1, title.lastIndexOf("]"));
    }

    public static String getTableName(DataGrid dataGrid) {
        String title = dataGrid.getDisplayName();
        // For "db: users [local]" this gives " users", keeping the space that follows the colon,
        // because the cut starts right after ':' and ends at the last space.
        return title.substring(title.indexOf(":") + 1, title.lastIndexOf(" "));
    }


    public static DatabaseConnection getActiveConnection(DataGrid dataGrid) {
        String connectionTitle = getConnectionTitle(dataGrid);
        // The first connection whose name equals the title exactly is returned. If none match, the
        // method throws instead of returning null.
        for (DatabaseConnection connection : DatabaseConnectionManager.getInstance().getActiveConnections()) {
            String title = connection.getConnectionPoint().getName();

            if (title.equals(connectionTitle)) {
                return connection;
            }
        }
        throw new IllegalArgumentException("No active connection found!");
    }


    //Return the active session from the active connection
    public static DatabaseSession getActiveSession(DataGrid dataGrid) {
        DatabaseConnection connection = getActiveConnection(dataGrid);
        // The session is looked up by the grid's project together with the matched connection
        // point.
        return DatabaseSessionManager.getSession(dataGrid.getProject(), connection.getConnectionPoint());
    }

}
