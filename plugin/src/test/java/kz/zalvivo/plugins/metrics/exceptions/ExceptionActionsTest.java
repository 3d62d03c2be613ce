/*
 * Checks that stored error reports leave the server's error file in batches. 25 reports are
 * written, the first flush sends 20 and leaves 5 in the file, and the second flush sends the last
 * 5 and leaves the file empty.
 */
package kz.zalvivo.plugins.metrics.exceptions;

import java.util.ArrayList;
import java.util.Collections;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExceptionActionsTest {

    @Test
    void theErrorFileIsSentTwentyReportsAtATime() throws Exception {
        TestIde.removeAllServers();
        ServerConfig server = TestIde.login(TestIde.URL);
        ExceptionFileActionManager.writeToFile(new ArrayList<>(Collections.nCopies(25,
                ExceptionService.createUnhandledDto(new IllegalStateException("stored"), false))), server.getErrorFile(false));
        // Counts are taken relative to what the test server has already received, since earlier
        // tests also post to this path.
        int before = TestIde.received("/error-handling/from-queue").size();

        ExceptionActions.flushExceptions();
        assertEquals(20, TestIde.received("/error-handling/from-queue").size() - before);
        assertEquals(5, ExceptionFileActionManager.readFromFile(server.getErrorFile(false)).size());
        ExceptionActions.flushExceptions();
        assertEquals(25, TestIde.received("/error-handling/from-queue").size() - before);
        assertEquals(0, server.getErrorFile(false).length());
    }
}
