/*
 * Checks that the settings menu action picks its dialog from the registry state: with no server it
 * opens the login dialog, and with one it opens the settings dialog. The action is looked up by
 * its display name and run on the event dispatch thread, and TestIde.closingDialogs returns the
 * titles of the dialogs it closed.
 */
package kz.zalvivo.plugins.metrics.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.standin.StandInIde;

import java.awt.EventQueue;
import java.util.List;

import kz.zalvivo.plugins.metrics.TestIde;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MenuTest {

    @Test
    void opensTheLoginWithNoServerAndTheSettingsWithOne() throws Exception {
        // The data context answers only the project key and returns null for every other id.
        AnActionEvent event = new AnActionEvent(id -> CommonDataKeys.PROJECT.getName().equals(id) ? TestIde.PROJECT : null);
        AnAction settings = StandInIde.actions().get("ZalviVo Metrics Settings");

        TestIde.removeAllServers();
        assertEquals(List.of("Login"), TestIde.closingDialogs(1, () -> {
            EventQueue.invokeAndWait(() -> settings.actionPerformed(event));
            return null;
        }));
        TestIde.login(TestIde.URL);
        assertEquals(List.of("Settings"), TestIde.closingDialogs(1, () -> {
            EventQueue.invokeAndWait(() -> settings.actionPerformed(event));
            return null;
        }));
    }
}
