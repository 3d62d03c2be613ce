package kz.zalvivo.plugins.metrics.dialogs;

import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsStorage;

import org.junit.jupiter.api.Test;

import static kz.zalvivo.plugins.metrics.TestIde.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ServerSettingsDialogTest {

    @Test
    void savesAddsWithADuplicateCheckAndDeletesServers() throws Exception {
        TestIde.removeAllServers();
        ServerSettingsDialog settings = new ServerSettingsDialog(PROJECT, TestIde.login(TestIde.URL));
        settings.passwordField.setText(TestIde.PASSWORD);
        settings.timezoneBox.setSelectedItem("Asia/Almaty");
        assertNull(settings.doValidate());
        TestIde.closingDialogs(1, () -> {
            settings.doOKAction();
            return null;
        });
        assertEquals("Asia/Almaty", ServerRegistry.getServer("127.0.0.1").getTimezone());

        AddServerDialog add = new AddServerDialog(PROJECT);
        add.urlField.setText(TestIde.URL);
        add.loginField.setText(TestIde.LOGIN);
        add.passwordField.setText(TestIde.PASSWORD);
        assertEquals("Server already registered", add.doValidate().message);
        add.urlField.setText(TestIde.URL.replace("127.0.0.1", "localhost"));
        assertNull(add.doValidate());
        TestIde.closingDialogs(1, () -> {
            add.doOKAction();
            return null;
        });
        assertNotNull(ServerRegistry.getServer("localhost"));

        StatusBar statusBar = WindowManager.getInstance().getStatusBar(PROJECT);
        assertNotNull(statusBar.getWidget("localhost"));
        ServerSettingsDialog second = new ServerSettingsDialog(PROJECT, ServerRegistry.getServer("localhost"));
        EventQueue.invokeAndWait(() -> button(second.contentPanel, "Delete Server").doClick());
        assertNull(ServerRegistry.getServer("localhost"));
        assertNull(statusBar.getWidget("localhost"));
        assertNotNull(ServerRegistry.getServer("127.0.0.1"));
    }

    @Test
    void theStatusBarSwitchRemovesAndRestoresTheServersWidget() throws Exception {
        TestIde.removeAllServers();
        // A host of its own: refreshes that earlier tests left running sync the settings of 127.0.0.1.
        TestIde.login(TestIde.URL.replace("127.0.0.1", "localhost"));
        StatusBar statusBar = WindowManager.getInstance().getStatusBar(PROJECT);
        for (boolean shown : new boolean[] {false, true}) {
            ServerSettingsDialog settings = new ServerSettingsDialog(PROJECT, ServerRegistry.getServer("localhost"));
            checkBox(settings.contentPanel, "Show ZalviVo Metrics in status bar:").setSelected(shown);
            settings.passwordField.setText(TestIde.PASSWORD);
            assertNull(settings.doValidate());
            TestIde.closingDialogs(1, () -> {
                settings.doOKAction();
                return null;
            });
            assertEquals(shown, statusBar.getWidget("localhost") != null);
            assertEquals(shown, ZalviVoMetricsStorage.getInstance().getServer("localhost").isStatusBarEnabled());
        }
    }

    /** The box beside the label, as the dialog shows them. */
    private static JCheckBox checkBox(Container container, String label) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel text && label.equals(text.getText())) return (JCheckBox) container.getComponent(1);
            if (component instanceof Container child && checkBox(child, label) != null) return checkBox(child, label);
        }
        return null;
    }

    private static JButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton button && text.equals(button.getText())) return button;
            if (component instanceof Container child && button(child, text) != null) return button(child, text);
        }
        return null;
    }
}
