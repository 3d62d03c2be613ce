/*
 * Checks that the error report submitter forwards only errors thrown from plugin code. A real
 * NullPointerException from ServerConfig.extractHost(null) carries plugin frames, while the
 * foreign error gets a single frame from an outside class. Both reports show the sent dialog, but
 * after a flush only the first one reaches the server.
 */
package kz.zalvivo.plugins.metrics.report;

import com.intellij.standin.StandInIde;

import java.util.List;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.exceptions.ExceptionActions;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZalviVoErrorReportSubmitterTest {

    @Test
    void aPluginErrorReachesTheServerAndOneWithoutAPluginFrameDoesNot() throws Exception {
        TestIde.removeAllServers();
        ServerConfig server = TestIde.login(TestIde.URL);
        Throwable pluginError = assertThrows(NullPointerException.class, () -> ServerConfig.extractHost(null));
        Throwable foreignError = new IllegalStateException("not ours");
        foreignError.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.Other", "run", "Other.java", 1)});
        // Counting starts from what is already there, because earlier tests also post error
        // reports.
        int before = TestIde.received("/error-handling").size();

        assertEquals(List.of("ZalviVo Metrics: error report sent", "ZalviVo Metrics: error report sent"), TestIde.closingDialogs(2, () -> {
            StandInIde.reportError(pluginError, null);
            StandInIde.reportError(foreignError, null);
            return null;
        }));
        // Flushing before counting means anything the submitter left in the error file has also
        // been sent.
        ExceptionActions.flushExceptions();

        List<String> received = TestIde.received("/error-handling");
        assertEquals(1, received.size() - before, String.join("\n", received));
        // received.get(before) is the first entry that arrived during this test.
        assertTrue(received.get(before).contains("java.lang.NullPointerException") && received.get(before).contains("kz.zalvivo.plugins.metrics.configs.ServerConfig"));
        // An empty error file after the flush shows nothing is left waiting.
        assertEquals(0, server.getErrorFile(false).length());
    }
}
