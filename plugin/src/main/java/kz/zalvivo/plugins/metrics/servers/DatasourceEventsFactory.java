/*
 * Turns IDE database activity (console query runs, connection successes and failures, and manual
 * edits to a data grid cell) into DatasourceEvent objects. Each event is appended to the event
 * list of every server registered in ServerRegistry. createEvent fills the fields common to all
 * types from the connection point and stamps the current time, and the specialised builders add a
 * script or a cell change. Events carrying nothing are dropped: a console query without script
 * text, and a cell edit whose old and new values match. Only static methods are used; the
 * constructor throws.
 */
package kz.zalvivo.plugins.metrics.servers;

import com.intellij.database.console.session.DatabaseSessionStateListener;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.run.ui.DataAccessType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.enums.DatasourceEventType;
import kz.zalvivo.plugins.metrics.models.events.DBManualCellChange;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;
import kz.zalvivo.plugins.metrics.update.DataGridUtils;

import org.jetbrains.annotations.NotNull;

public class DatasourceEventsFactory {

    /**
     * Only sessions whose title begins with this prefix, matched case-sensitively, are searched
     * for script text.
     */
    private static final String CONSOLE_PREFIX = "console";

    private DatasourceEventsFactory() {
        throw new IllegalStateException("DatasourceEventsFactory cannot be instantiated!");
    }

    /**
     * The event is built inside the loop, so each server gets its own instance and the editor
     * lookup repeats per server; with no servers nothing is built. Events without script text,
     * which includes every non-console session, are skipped.
     */
    public static void pushConsoleQueryEvent(@NotNull DatabaseSessionStateListener.ChangeEvent changeEvent) {
        for (ServerConfig server : ServerRegistry.getAllServers()) {
            DatasourceEvent datasourceEvent = createConsoleQueryEvent(changeEvent);
            if (datasourceEvent.getDatabaseScript() == null) continue;
            server.getDatasourceEvents().add(datasourceEvent);
        }
    }

    /**
     * A false flag records nothing. A successful connection yields one event per server with no
     * message.
     */
    public static void pushConnectionSuccessEvent(DatabaseConnection databaseConnection, boolean success) {
        if (success) {
            for (ServerConfig server : ServerRegistry.getAllServers()) {
                DatasourceEvent datasourceEvent = createEvent(databaseConnection.getConnectionPoint(),
                        DatasourceEventType.CONNECTION_SUCCESSFUL, null);
                server.getDatasourceEvents().add(datasourceEvent);
            }
        }
    }

    public static void pushConnectionFailedEvent(DatabaseConnectionPoint connectionPoint, String message) {
        for (ServerConfig server : ServerRegistry.getAllServers()) {
            DatasourceEvent datasourceEvent = createEvent(connectionPoint,
                    DatasourceEventType.CONNECTION_FAILED, message);
            server.getDatasourceEvents().add(datasourceEvent);
        }
    }

    /**
     * Unlike the other push methods, this builds a single event once and adds that same instance
     * to every server's list.
     */
    public static void pushCellChangeEvent(DataGrid dataGrid) {
        DatasourceEvent datasourceEvent = createCellChangeEvent(dataGrid);
        if (datasourceEvent == null) return;
        for (ServerConfig server : ServerRegistry.getAllServers()) {
            server.getDatasourceEvents().add(datasourceEvent);
        }
    }

    /**
     * Compares the selected cell in the grid's database-side model with the same cell in the model
     * that includes pending edits. Returns null when a row or column is missing, when the values
     * match, or on any exception, which is logged.
     */
    private static DBManualCellChange createCellChange(DataGrid dataGrid) {
        try {
            DBManualCellChange dbManualCellChange = new DBManualCellChange();

            ModelIndex<GridColumn> selectedColumn = dataGrid.getSelectionModel().getSelectedColumn();

            GridColumn oldColumn = dataGrid.getDataModel(DataAccessType.DATABASE_DATA).getColumn(selectedColumn);
            GridColumn updatedColumn = dataGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumn(selectedColumn);

            ModelIndex<GridRow> selectedRow = dataGrid.getSelectionModel().getSelectedRow();

            GridRow updatedRow = dataGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getRow(selectedRow);
            GridRow oldRow = dataGrid.getDataModel(DataAccessType.DATABASE_DATA).getRow(selectedRow);

            if (updatedRow == null || updatedColumn == null || oldRow == null || oldColumn == null) return null;

            // The record ID is the value in column 0 of the edited row, whatever that column
            // holds.
            dbManualCellChange.setRecordId(String.valueOf(updatedRow.getValue(0)));
            dbManualCellChange.setColumnName(updatedColumn.getName());
            // Values pass through String.valueOf, so a null cell becomes the text "null". Old 5
            // and new 7 give a change, while null to null counts as unchanged.
            dbManualCellChange.setNewCellValue(String.valueOf(Objects.requireNonNull(updatedRow).getValue(updatedColumn.getColumnNumber())));
            dbManualCellChange.setOldCellValue(String.valueOf(Objects.requireNonNull(oldRow).getValue(oldColumn.getColumnNumber())));
            dbManualCellChange.setTable(DataGridUtils.extractTableName(dataGrid));

            if (dbManualCellChange.getOldCellValue().equals(dbManualCellChange.getNewCellValue())) {
                return null;
            }

            return dbManualCellChange;
        } catch (Exception e) {
            ZalviVoMetrics.log.error("Failed to create DatasourceEvent instance", e);
            return null;
        }
    }

    /**
     * The event is built before the change is checked, so findConnection runs even for edits that
     * are then dropped. A null change discards the event.
     */
    private static DatasourceEvent createCellChangeEvent(DataGrid dataGrid) {
        DatasourceEvent event = createEvent(
                DataGridUtils.findConnection(dataGrid).getConnectionPoint(),
                DatasourceEventType.DB_CELL_MANUAL_CHANGE,
                null
        );

        DBManualCellChange change = createCellChange(dataGrid);
        if (change == null) return null;
        event.setDbColumnUpdate(change);

        return event;
    }

    /**
     * For a session titled console_2, a selected file named console_2.sql matches, because only
     * the part before the first dot is compared. The first match that has a document supplies the
     * script. Other sessions come back without a script.
     */
    private static DatasourceEvent createConsoleQueryEvent(@NotNull DatabaseSessionStateListener.ChangeEvent changeEvent) {
        DatasourceEvent datasourceEvent = createEvent(changeEvent.getSession().getConnectionPoint(), DatasourceEventType.CONSOLE_QUERY, null);
        String sessionTitle = changeEvent.getSession().getTitle();

        if (!sessionTitle.startsWith(CONSOLE_PREFIX)) return datasourceEvent;

        for (VirtualFile openedFile : FileEditorManager.getInstance(changeEvent.getSession().getProject())
                .getSelectedFiles()) {
            if (openedFile.getName().split("\\.")[0].equals(sessionTitle)) {
                Document document = FileDocumentManager.getInstance().getDocument(openedFile);
                if (document == null) continue;
                datasourceEvent.setDatabaseScript(document.getText());
                break;
            }
        }
        return datasourceEvent;
    }

    /**
     * message is null for every type except a failed connection. The timestamp is taken when the
     * event is created.
     */
    private static DatasourceEvent createEvent(DatabaseConnectionPoint connectionPoint, DatasourceEventType datasourceEventType, String message) {
        DatasourceEvent datasourceEvent = new DatasourceEvent();
        datasourceEvent.setDatasourceTitle(connectionPoint.getName());
        datasourceEvent.setDatabase(connectionPoint.getDatabaseDriver().getName());
        datasourceEvent.setHost(connectionPoint.getUrl());
        datasourceEvent.setDatasourceUsername(connectionPoint.getDataSource().getUsername());
        datasourceEvent.setDriverVersion(connectionPoint.getDataSource().getDriverVersion().version);
        datasourceEvent.setEventType(datasourceEventType);
        datasourceEvent.setTimestamp(ZalviVoMetrics.getCurrentTimestamp());
        datasourceEvent.setMessage(message);
        return datasourceEvent;
    }
}
