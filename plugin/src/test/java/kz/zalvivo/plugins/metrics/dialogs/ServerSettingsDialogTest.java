package kz.zalvivo.plugins.metrics.dialogs;

import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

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
        // login returns the server config that the settings dialog edits; the password must be
        // typed again for validation to pass.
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
        // localhost is a different host key for the same test server, so it passes the duplicate
        // check.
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
        // Off first, then on: the widget must vanish and come back, and the stored flag must
        // follow each time.
        for (boolean shown : new boolean[] {false, true}) {
            ServerSettingsDialog settings = new ServerSettingsDialog(PROJECT, ServerRegistry.getServer("localhost"));
            // The box is found beside its label text; the password is filled next because
            // validation needs it.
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

    @Test
    void afterAddServerTheDialogStillShowsAndDeletesItsServer() throws Exception {
        TestIde.removeAllServers();
        TestIde.login(TestIde.URL);
        TestIde.login(TestIde.URL.replace("127.0.0.1", "localhost"));
        // The server that comes first in the list is added through the dialog; the other one is shown.
        String added = ServerRegistry.getServerKeys()[0];
        String shown = added.equals("localhost") ? "127.0.0.1" : "localhost";
        // Removing one of the two leaves the dialog showing the other, and the removed host is
        // then added again through the Add Server dialog.
        ServerRegistry.removeServer(added);
        ServerSettingsDialog settings = new ServerSettingsDialog(PROJECT, ServerRegistry.getServer(shown));
        // The first combo box in layout order is taken as the server selector.
        JComboBox<?> servers = all(settings.contentPanel, JComboBox.class, new ArrayList<>()).get(0);

        // The click is queued rather than awaited; the Add Server dialog it opens is then waited
        // for by title through showing.
        EventQueue.invokeLater(() -> button(settings.contentPanel, "Add Server").doClick());
        Dialog add = showing("Add Server");
        EventQueue.invokeAndWait(() -> {
            // The first three text fields in layout order are taken as URL, login and password.
            List<JTextField> fields = all(add, JTextField.class, new ArrayList<>());
            // Swapping the host in the test URL gives the URL of the host that was removed.
            fields.get(0).setText(TestIde.URL.replace("127.0.0.1", added));
            fields.get(1).setText(TestIde.LOGIN);
            fields.get(2).setText(TestIde.PASSWORD);
        });
        EventQueue.invokeLater(() -> button(add, "Add").doClick());
        // showing waits until the information dialog appears, and its dispose is then queued on
        // the event thread.
        EventQueue.invokeLater(showing("Information about project statuses")::dispose);
        // Waits until the settings dialog shows its Add Server button again, which marks the add
        // flow as finished.
        TestIde.await(() -> button(settings.contentPanel, "Add Server").isVisible());
        // Adding a server must not move the selection away from the server the dialog was opened
        // with.
        assertEquals(shown, servers.getSelectedItem());
        // Settings syncs that the refreshes started may register the deleted server again, so the
        // dialog is asked, not the registry.
        EventQueue.invokeAndWait(() -> button(settings.contentPanel, "Delete Server").doClick());
        // After the shown server is deleted, the selector falls to the added one, so the dialog
        // knows about the server it added.
        assertEquals(added, servers.getSelectedItem());
    }

    /** The dialog with this title, once it is shown. */
    private static Dialog showing(String title) throws InterruptedException {
        // A one-element array lets the polling lambda hand the found dialog back.
        Dialog[] shown = new Dialog[1];
        TestIde.await(() -> {
            for (Window window : Window.getWindows()) {
                // If several dialogs match, the last one in Window.getWindows order is kept.
                if (window instanceof Dialog dialog && title.equals(dialog.getTitle()) && dialog.isShowing() && dialog.isDisplayable()) shown[0] = dialog;
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** The components of a type, in the order the dialog lays them out. */
    private static <T> List<T> all(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            // A matching component is collected without searching inside it, and other containers
            // are searched depth first.
            if (type.isInstance(component)) found.add(type.cast(component));
            else if (component instanceof Container child) all(child, type, found);
        }
        return found;
    }

    /** The box beside the label, as the dialog shows them. */
    private static JCheckBox checkBox(Container container, String label) {
        for (Component component : container.getComponents()) {
            // This assumes the label and its box share one parent, with the box at index 1 of that
            // parent.
            if (component instanceof JLabel text && label.equals(text.getText())) return (JCheckBox) container.getComponent(1);
            // The search is depth first and returns the match from the earliest child subtree that
            // has one, or null if none does.
            if (component instanceof Container child && checkBox(child, label) != null) return checkBox(child, label);
        }
        return null;
    }

    /**
     * Finds the first button whose text equals the given text, searching depth first; returns null
     * if there is none.
     */
    private static JButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton button && text.equals(button.getText())) return button;
            if (component instanceof Container child && button(child, text) != null) return button(child, text);
        }
        return null;
    }
}
