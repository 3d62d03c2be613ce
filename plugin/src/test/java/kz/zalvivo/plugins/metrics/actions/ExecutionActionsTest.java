/*
 * Checks that run and debug executions turn into events on the metrics server. One test publishes
 * a process-terminated message on the project's message bus and reads what the test server
 * received under the execution events path. The other fills a server's queue in the shared events
 * storage and runs syncExecutionEvents directly through TestIde.runNow, then counts what is left
 * in the queue. Every test starts from an empty server registry and logs in first, so the server
 * key exists before any queue is touched.
 */
package kz.zalvivo.plugins.metrics.actions;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.ExecutionEventDto;
import kz.zalvivo.plugins.metrics.models.enums.ExecutionStatus;
import kz.zalvivo.plugins.metrics.models.enums.ExecutionType;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsExecutionEventsStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kz.zalvivo.plugins.metrics.TestIde.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionActionsTest {
    /**
     * Shared application-wide storage whose queues outlive a single test, which is why the
     * batching test removes its queue at the end.
     */
    private final ZalviVoMetricsExecutionEventsStorage storage = ZalviVoMetricsExecutionEventsStorage.getInstance();

    @BeforeEach
    void noServers() throws Exception {
        TestIde.removeAllServers();
    }

    @Test
    void aFinishedDebugRunReachesTheServer() throws Exception {
        TestIde.login(TestIde.URL);
        ExecutionEnvironment env = new ExecutionEnvironment(() -> "Debug", () -> "ShopApplication");
        // The test expects exit code 1 to map to FAILED and the executor id Debug to map to DEBUG.
        // The git path and branch come from the test project's repository, not from the
        // environment.
        PROJECT.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC).processTerminated("Debug", env, new ProcessHandler(), 1);

        List<String> received = TestIde.received(ExecutionActions.EXECUTION_EVENTS_PATH);
        // Earlier tests may have sent events too, so only the most recent one is checked.
        String event = received.get(received.size() - 1);
        assertTrue(event.contains("\"executionProfileName\":\"ShopApplication\"") && event.contains("\"executionStatus\":\"FAILED\"")
                && event.contains("\"executionType\":\"DEBUG\""), event);
        assertTrue(event.contains("\"gitPath\":\"zalvivo/metrics-demo\"") && event.contains("\"gitBranch\":\"main\""), event);
    }

    @Test
    void queuedEventsAreSentFiftyAtATimeAndAFailedBatchGoesBackToTheFront() throws Exception {
        ServerConfig server = TestIde.login(TestIde.URL);
        // Worked case: 130 queued events and one sync should leave 130 - 50 = 80, so a single sync
        // sends exactly one batch.
        storage.addExecutionEventsToServerQueue(server.getServerKey(), Collections.nCopies(130, event("queued")));
        TestIde.runNow(ExecutionActions.class, "syncExecutionEvents");
        assertEquals(80, storage.getExecutionEventsQueue(server.getServerKey()).size());

        // Logging in again to the same host under /down keeps the server key but points sends at a
        // path that the test expects to fail.
        TestIde.login(TestIde.URL + "/down");
        storage.addExecutionEventToServerQueue(server.getServerKey(), event("last"));
        TestIde.runNow(ExecutionActions.class, "syncExecutionEvents");
        List<ExecutionEventDto> queue = storage.getExecutionEventsQueue(server.getServerKey());
        // The 80 left from before plus last makes 81, so the failed batch of 50 was returned to
        // the queue rather than dropped.
        assertEquals(81, queue.size());
        // last was appended after the 80, so finding it still at index 80 shows the failed batch
        // went back to the front, not behind it.
        assertEquals("last", queue.get(80).executionProfileName());
        storage.removeExecutionEventsQueue(server.getServerKey());
    }

    /**
     * Builds a RUN event with STARTED status whose only varying field is the profile name, which
     * the assertions use to find it in the queue.
     */
    private static ExecutionEventDto event(String profile) {
        return new ExecutionEventDto("1.0.0", "main", "zalvivo/metrics-demo", "metrics-demo", BigDecimal.ONE,
                ExecutionStatus.STARTED, profile, "Application", "metrics-demo", ExecutionType.RUN);
    }
}
