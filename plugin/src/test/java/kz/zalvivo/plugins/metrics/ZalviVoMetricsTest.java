package kz.zalvivo.plugins.metrics;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.util.List;

import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.LineStatistics;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kz.zalvivo.plugins.metrics.TestIde.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZalviVoMetricsTest {
    private final Path file = Path.of(PROJECT.getBasePath(), "Main.java");

    /**
     * Registered servers outlive each test in the shared TestIde, so each test starts with none.
     */
    @BeforeEach
    void noServers() throws Exception {
        TestIde.removeAllServers();
    }

    @Test
    void projectOpenWithNoServerPromptsTheLogin() {
        // OPENING_DIALOGS was recorded once, when TestIde loaded and before any login.
        assertEquals(List.of("Login"), TestIde.OPENING_DIALOGS);
    }

    @Test
    void anEditQueuesAHeartbeatThatReachesTheServer() throws Exception {
        ServerConfig server = TestIde.login(TestIde.URL);
        Editor editor = FileEditorManager.getInstance(PROJECT).openFile(new VirtualFile(file), true);
        editor.getDocument().insertString(0, "// edited\n");

        // The edit is queued in memory on the server config before any send.
        assertFalse(server.getHeartbeats().isEmpty());
        TestIde.runNow(ZalviVoMetrics.class, "sendHeartbeats");
        assertTrue(server.getHeartbeats().isEmpty());
        List<String> received = TestIde.received("/v1/heartbeats");
        String heartbeat = received.get(received.size() - 1);
        // Main.java starts as "class Main {\n}\n"; inserting "// edited\n" gives three newlines,
        // counted as a lineCount of 4.
        assertTrue(heartbeat.contains(file.toString()) && heartbeat.contains("\"lineCount\":4"), heartbeat);
    }

    @Test
    void failedHeartbeatsStayInTheFileUntilASendSucceeds() throws Exception {
        // The server does not serve this path, so every send to it fails.
        ServerConfig down = TestIde.login(TestIde.URL + "/down");
        ZalviVoMetrics.appendHeartbeat(new VirtualFile(file), PROJECT, true, new LineStatistics());

        TestIde.runNow(ZalviVoMetrics.class, "sendHeartbeats");
        assertTrue(down.getHeartbeats().isEmpty());
        // The failed send empties the in-memory queue but leaves the heartbeat in the file.
        assertTrue(down.getHeartbeatFile(false).length() > 0);

        ServerConfig up = TestIde.login(TestIde.URL);
        TestIde.runNow(ZalviVoMetrics.class, "sendHeartbeats");
        // The send through the working URL empties that file, and the last stored event is the
        // write heartbeat appended above.
        assertEquals(0, up.getHeartbeatFile(false).length());
        List<String> received = TestIde.received("/v1/heartbeats");
        assertTrue(received.get(received.size() - 1).contains("\"isWrite\":true"));
    }
}
