package kz.zalvivo.plugins.metrics.datasource;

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
import kz.zalvivo.plugins.metrics.utils.DataGridUtil;
import kz.zalvivo.plugins.metrics.models.enums.DatasourceEventType;
import kz.zalvivo.plugins.metrics.models.events.DBManualCellChange;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;
import kz.zalvivo.plugins.metrics.servers.MetricsConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Builds datasource events and adds them to the event list of every registered server.
 */
public class DatasourceEventsFactory {

  private static final String CONSOLE_PREFIX = "console";

  private DatasourceEventsFactory() {
    throw new IllegalStateException("DatasourceEventsFactory cannot be instantiated!");
  }

  /**
   * Пушит sql запросы в консолях
   */
  public static void recordSessionChange(@NotNull final DatabaseSessionStateListener.ChangeEvent event) {
    for (MetricsConfig instance : ServerRegistry.all()) {
      // Built inside the loop, so each server gets its own event instance.
      DatasourceEvent datasourceEvent = buildConsoleQueryEvent(event);
      // Only queries whose console text was found are recorded.
      if (datasourceEvent.getDatabaseScript() != null) {
        instance.getDatasourceEvents().add(datasourceEvent);
      }
    }
  }

  public static void recordConnectionSuccess(DatabaseConnection connection, boolean isSuccess) {
    // Calls with false are ignored. Failures are reported through recordConnectionFailure.
    if (isSuccess) {
      for (MetricsConfig instance : ServerRegistry.all()) {
        DatasourceEvent datasourceEvent = createEvent(connection.getConnectionPoint(), DatasourceEventType.CONNECTION_SUCCESSFUL, null);
        instance.getDatasourceEvents().add(datasourceEvent);
      }
    }
  }

  public static void recordConnectionFailure(DatabaseConnectionPoint connectionPoint, String errorMessage) {
    for (MetricsConfig instance : ServerRegistry.all()) {
      DatasourceEvent datasourceEvent = createEvent(connectionPoint, DatasourceEventType.CONNECTION_FAILED, errorMessage);
      instance.getDatasourceEvents().add(datasourceEvent);
    }
  }

  public static void recordManualCellChange(DataGrid grid) {
    // Built once, so the same event object is added to every server.
    DatasourceEvent cellChangeEvent = buildCellChangeEvent(grid);
    if (cellChangeEvent != null) {
      for (MetricsConfig instance : ServerRegistry.all()) {
        instance.getDatasourceEvents().add(cellChangeEvent);
      }
    }
  }

  /**
   * Returns null when the selection cannot be resolved, when the value is unchanged, or when
   * anything throws.
   */
  private static DBManualCellChange buildCellChange(DataGrid grid) {
    try {
      DBManualCellChange cellChange = new DBManualCellChange();

      ModelIndex<GridColumn> selectedColumn = grid.getSelectionModel().getSelectedColumn();

      // DATABASE_DATA holds the stored value and DATA_WITH_MUTATIONS includes unsaved edits.
      // Comparing the two gives the old and new values.
      GridColumn oldColumn = grid.getDataModel(DataAccessType.DATABASE_DATA).getColumn(selectedColumn);
      GridColumn modifiedColumn = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumn(selectedColumn);

      ModelIndex<GridRow> selectedRow = grid.getSelectionModel().getSelectedRow();
      GridRow modifiedRow = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getRow(selectedRow);
      GridRow oldRow = grid.getDataModel(DataAccessType.DATABASE_DATA).getRow(selectedRow);

      if (modifiedRow == null || modifiedColumn == null || oldRow == null || oldColumn == null) {
        return null;
      } else {
        // The record id is taken from column 0 of the edited row.
        cellChange.setRecordId(String.valueOf(modifiedRow.getValue(0)));
        cellChange.setColumnName(modifiedColumn.getName());
        cellChange.setNewCellValue(String.valueOf(Objects.requireNonNull(modifiedRow).getValue(modifiedColumn.getColumnNumber())));
        cellChange.setOldCellValue(String.valueOf(Objects.requireNonNull(oldRow).getValue(oldColumn.getColumnNumber())));
        cellChange.setTable(DataGridUtil.getTableName(grid));
      }

      // String.valueOf turns null into "null", so a null-to-null edit counts as unchanged.
      if (!cellChange.getOldCellValue().equals(cellChange.getNewCellValue())) {
        return cellChange;
      } else {
        return null;
      }
    } catch (Exception e) {
      ZalviVoMetrics.log.error("Failed to create DatasourceEvent instance", e);
      return null;
    }
  }

  private static DatasourceEvent buildCellChangeEvent(DataGrid grid) {
    DatabaseConnection gridConnection = DataGridUtil.getConnection(grid);
    // Connection metadata is read before the change check, even though the event may then be
    // dropped.
    DatasourceEvent datasourceEvent = createEvent(gridConnection.getConnectionPoint(), DatasourceEventType.DB_CELL_MANUAL_CHANGE, null);
    DBManualCellChange cellChange = buildCellChange(grid);

    if (cellChange == null) {
      return null;
    }
    datasourceEvent.setDbColumnUpdate(cellChange);

    return datasourceEvent;
  }

  private static DatasourceEvent buildConsoleQueryEvent(@NotNull DatabaseSessionStateListener.ChangeEvent changeEvent) {
    DatasourceEvent datasourceEvent = createEvent(changeEvent.getSession().getConnectionPoint(), DatasourceEventType.CONSOLE_QUERY, null);

    String sessionTitle = changeEvent.getSession().getTitle();

    // Only sessions whose title starts with "console" are matched against a selected editor file.
    if (sessionTitle.startsWith(CONSOLE_PREFIX)) {
      for (VirtualFile file : FileEditorManager.getInstance(changeEvent.getSession().getProject()).getSelectedFiles()) {

        // The file name up to its first dot is compared to the title, so "console_1.sql" matches
        // "console_1".
        if (file.getName().split("\\.")[0].equals(sessionTitle)) {
          Document document = FileDocumentManager.getInstance().getDocument(file);

          if (document != null) {
            // The whole document text is taken, and the first matching file wins.
            datasourceEvent.setDatabaseScript(document.getText());
            return datasourceEvent;
          }
        }
      }
    }
    // Without a match the script stays null, and recordSessionChange drops the event.
    return datasourceEvent;
  }

  /**
   * message is null for every event type except connection failures.
   */
  private static DatasourceEvent createEvent(DatabaseConnectionPoint databaseConnectionPoint, DatasourceEventType eventType, String message) {
    DatasourceEvent datasourceEvent = new DatasourceEvent();
    datasourceEvent.setDatasourceTitle(databaseConnectionPoint.getName());
    datasourceEvent.setDatabase(databaseConnectionPoint.getDatabaseDriver().getName());
    datasourceEvent.setHost(databaseConnectionPoint.getUrl());
    datasourceEvent.setDatasourceUsername(databaseConnectionPoint.getDataSource().getUsername());
    datasourceEvent.setDriverVersion(databaseConnectionPoint.getDataSource().getDriverVersion().version);
    datasourceEvent.setEventType(eventType);
    datasourceEvent.setTimestamp(ZalviVoMetrics.getCurrentTimestamp());
    datasourceEvent.setMessage(message);
    return datasourceEvent;
  }
}
