package kz.zalvivo.plugins.metrics.actions;

import com.intellij.database.console.session.DatabaseSession;
import com.intellij.database.console.session.DatabaseSessionStateListener;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionManager;
import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.database.dataSource.DatabaseDriver;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataGridListener;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.GridRequestSource;
import com.intellij.database.datagrid.GridRow;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.LineStatistics;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kz.zalvivo.plugins.metrics.TestIde.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataBaseActionsTest {
    /**
     * One connection point backs both the connection and the console session, so all three events
     * refer to the same data source.
     */
    private final DatabaseConnectionPoint point = new DatabaseConnectionPoint("pg-local", "jdbc:postgresql://db/shop",
            new DatabaseDriver("PostgreSQL"), new LocalDataSource("shop", "42.7"));

    @BeforeEach
    void noServers() throws Exception {
        TestIde.removeAllServers();
    }

    @Test
    void aConnectionAConsoleQueryAndACellChangeReachTheServer() throws Exception {
        TestIde.login(TestIde.URL);
        // Lines stored by earlier tests are counted here so only this test's events are compared
        // below.
        int before = TestIde.received("/v3/datasource").size();

        DatabaseConnection connection = new DatabaseConnection(point);
        DatabaseConnectionManager.getInstance().addConnection(connection);
        // This text is what the test expects back as the event's databaseScript.
        Path console = Files.writeString(Path.of(PROJECT.getBasePath(), "console_1.sql"), "select * from orders");
        FileEditorManager.getInstance(PROJECT).openFile(new VirtualFile(console), true);
        DatabaseSession session = new DatabaseSession(PROJECT, point, "console_1");
        session.setState(new DatabaseSession.State(true));
        // Published synchronously on the project message bus after the session state is set, like
        // a console run in the IDE.
        PROJECT.getMessageBus().syncPublisher(DatabaseSessionStateListener.TOPIC).stateChanged(
                new DatabaseSessionStateListener.ChangeEvent(session, DatabaseSessionStateListener.ChangeEvent.EventType.CHANGED));
        List<GridColumn> columns = List.of(new GridColumn("id", 0), new GridColumn("status", 1));
        // The title names table "orders" on "pg-local"; the before model holds row (7, "new") and
        // the after model holds (7, "paid").
        DataGrid grid = new DataGrid(PROJECT, "shop:orders [pg-local]",
                new GridModel(columns, List.of(new GridRow(7, "new"))), new GridModel(columns, List.of(new GridRow(7, "paid"))));
        // Row 0, column 1 is the status cell, the one whose value changes from "new" to "paid".
        grid.getSelectionModel().select(0, 1);
        PROJECT.getMessageBus().syncPublisher(DataGridListener.TOPIC).onContentChanged(grid, new GridRequestSource.RequestPlace() {
        });
        DatabaseConnectionManager.getInstance().removeConnection(connection);

        TestIde.runNow(DataBaseActions.class, "syncDatabases");
        List<String> received = TestIde.received("/v3/datasource");
        String events = String.join("\n", received.subList(before, received.size()));
        // Exactly three new events are expected: the connection, the query and the cell change.
        assertEquals(3, received.size() - before, events);
        assertTrue(events.contains("\"eventType\":\"CONNECTION_SUCCESSFUL\""), events);
        assertTrue(events.contains("\"databaseScript\":\"select * from orders\""), events);
        assertTrue(events.contains("\"oldCellValue\":\"new\"") && events.contains("\"newCellValue\":\"paid\"")
                && events.contains("\"table\":\"orders\""), events);
    }

    @Test
    void theFileBacklogIsSentFiftyAtATime() throws Exception {
        ServerConfig server = TestIde.login(TestIde.URL);
        // Puts a backlog of 120 events in the file before any sync.
        DataBaseActions.writeEventsToFile(new ArrayList<>(Collections.nCopies(120, new DatasourceEvent())), server.getDbFile(false));

        TestIde.runNow(DataBaseActions.class, "syncDatabases");
        // One sync sends fifty, so 120 - 50 = 70 events stay in the file.
        assertEquals(70, DataBaseActions.readEventsFromFile(server.getDbFile(false)).size());
    }

    @Test
    void aFailedSendKeepsTheEventsInTheFile() throws Exception {
        // The "/down" path makes every send fail.
        ServerConfig server = TestIde.login(TestIde.URL + "/down");
        server.getDatasourceEvents().add(new DatasourceEvent());
        server.getDatasourceEvents().add(new DatasourceEvent());

        TestIde.runNow(DataBaseActions.class, "syncDatabases");
        assertTrue(server.getDatasourceEvents().isEmpty());
        // After the failed sync the in-memory queue is empty and both events are in the backlog
        // file.
        assertEquals(2, DataBaseActions.readEventsFromFile(server.getDbFile(false)).size());
    }

    @Test
    void aBacklogFileThatCannotBeReadIsLeftAsItIs() throws Exception {
        ServerConfig server = TestIde.login(TestIde.URL);
        // Plain text, not the encrypted form the backlog file is written in.
        Files.writeString(server.getDbFile(false).toPath(), "not an encrypted backlog");

        TestIde.runNow(DataBaseActions.class, "syncDatabases");
        // The sync must neither delete nor overwrite a file it cannot read.
        assertEquals("not an encrypted backlog", Files.readString(server.getDbFile(false).toPath()));
    }

    @Test
    void eventsQueuedBeforeASettingsChangeReachTheServerAfterIt() throws Exception {
        ServerConfig server = TestIde.login(TestIde.URL);
        int heartbeats = TestIde.received("/v1/heartbeats").size();
        int events = TestIde.received("/v3/datasource").size();
        // One heartbeat and one datasource event are queued on the config created by this login.
        ZalviVoMetrics.appendHeartbeat(new VirtualFile(Path.of(PROJECT.getBasePath(), "Main.java")), PROJECT, false, new LineStatistics());
        server.getDatasourceEvents().add(new DatasourceEvent());

        // The first answer after a sign-in carries a settings hash the plugin has not stored yet.
        ApiClient.fetchTodayUsersData(server);
        // The registry now holds a different config object for the host, so the queued items had
        // to move with the settings change.
        assertNotSame(server, ServerRegistry.getServer("127.0.0.1"));
        TestIde.runNow(ZalviVoMetrics.class, "sendHeartbeats");
        TestIde.runNow(DataBaseActions.class, "syncDatabases");
        // Exactly one new line on each path, so each queued item arrived once, neither lost nor
        // sent twice.
        assertEquals(1, TestIde.received("/v1/heartbeats").size() - heartbeats);
        assertEquals(1, TestIde.received("/v3/datasource").size() - events);
    }
}
