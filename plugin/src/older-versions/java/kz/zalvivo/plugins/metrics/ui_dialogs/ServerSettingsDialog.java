/*
 * Edits the stored settings of registered servers. A combo box picks the server, and that server's
 * URL, login, timezone, status-bar and debug values are loaded into the base form. Save
 * re-authenticates through the inherited validation and writes the new values back to the selected
 * config. Other buttons add a server through a nested AddServerDialog or delete the selected one,
 * which also removes its status bar widget. selectedServer is the shared state that every handler
 * reads and switches.
 */
package kz.zalvivo.plugins.metrics.ui_dialogs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.datasource.ServerRegistry;
import kz.zalvivo.plugins.metrics.servers.AuthType;
import kz.zalvivo.plugins.metrics.servers.MetricsConfig;

import org.jetbrains.annotations.Nullable;

public class ServerSettingsDialog extends BaseSettingsDialog {

    private final JCheckBox debugCheckBox;
    private final JCheckBox statusBarCheckBox;
    protected final JButton addServerButton;
    private final JComboBox<String> serverComboBox;
    /**
     * Config that the form currently shows and that Save updates; onServerSelected and deletion
     * switch it.
     */
    private MetricsConfig selectedServer;
    private final Project project;

    public ServerSettingsDialog(@Nullable Project project, MetricsConfig metricsConfig) {
        super(project);
        this.project = project;
        setSize(700, 400);
        setTitle("Settings");
        setOKButtonText("Save");

        selectedServer = metricsConfig;

        // ComboBox for servers
        JLabel selectServerLabel = new JLabel("Select Server:", SwingConstants.CENTER);
        // Selection matches with equals, so the config's base name must equal one of the registry
        // entries for it to appear selected.
        serverComboBox = new ComboBox<>(ServerRegistry.getServerUrls());
        serverComboBox.setSelectedItem(selectedServer.getBaseName());
        // The listener is attached after the initial selection, so construction does not trigger
        // onServerSelected.
        serverComboBox.addActionListener(e -> onServerSelected());

        // Index 1 puts the selector label after the URL label (index 0), and index 2 puts the
        // combo before the hidden URL field.
        this.formPanel.add(selectServerLabel, 1);
        this.formPanel.add(serverComboBox, 2);
        // The field stays hidden but still holds the URL, because validation and Save read it.
        this.serverUrlField.setVisible(false);
        this.serverUrlField.setText(selectedServer.getUrl());
        loginField.setText(selectedServer.getSetting(SETTINGS_SECTION, "email"));
        timezoneBox.setSelectedItem(selectedServer.getSetting(SETTINGS_SECTION, "timezone"));

        JPanel aboutAndBugReportPanel = new JPanel();
        aboutAndBugReportPanel.setLayout(new BoxLayout(aboutAndBugReportPanel, BoxLayout.Y_AXIS));
        JPanel showStatusBarPanel = new JPanel();
        showStatusBarPanel.add(new JLabel("Show Acme Metrics in status bar:"));
        String statusBarEnabled = selectedServer.getSetting(SETTINGS_SECTION, "status_bar_enabled");
        statusBarCheckBox = new JCheckBox();
        // A missing status_bar_enabled value means on, as does any value other than false (case
        // and surrounding spaces ignored). Debug is the reverse: it is off unless the stored value
        // is true.
        statusBarCheckBox.setSelected(statusBarEnabled == null || !statusBarEnabled.trim().equalsIgnoreCase(FALSE_VALUE));
        showStatusBarPanel.add(statusBarCheckBox);

        JPanel debugPanel = new JPanel();
        debugPanel.add(new JLabel("Debug:"));
        String debug = selectedServer.getSetting(SETTINGS_SECTION, "debug");
        debugCheckBox = new JCheckBox();
        debugCheckBox.setSelected(debug != null && debug.trim().equalsIgnoreCase(TRUE_VALUE));
        debugPanel.add(debugCheckBox);

        JPanel companyReferencePanel = new JPanel();
        JLabel companyReferenceLabel = new JLabel("About our company");
        LinkLabel link = new LinkLabel("https://company.example/", " here");
        companyReferencePanel.add(companyReferenceLabel);
        companyReferencePanel.add(link);

        aboutAndBugReportPanel.add(showStatusBarPanel);
        aboutAndBugReportPanel.add(debugPanel);
        aboutAndBugReportPanel.add(companyReferencePanel);
        aboutAndBugReportPanel.add(bugReportPanel);

        JPanel buttonPanel = new JPanel();
        addServerButton = new JButton("Add Server");
        addServerButton.addActionListener(e -> onAddServer());
        buttonPanel.add(addServerButton);

        JButton deleteServerButton = new JButton("Delete Server");
        deleteServerButton.addActionListener(e -> onDeleteServer());
        buttonPanel.add(deleteServerButton);

        aboutAndBugReportPanel.add(buttonPanel);
        contentPanel.add(aboutAndBugReportPanel, BorderLayout.SOUTH);
        init();
    }

    @Override
    public void doOKAction() {
        // Map.of forbids null values, so every field here must have been set by the successful
        // validation that runs before OK.
        selectedServer.updateSettings(SETTINGS_SECTION, Map.of(
                "url", serverUrlField.getText(),
                "email", loginField.getText(),
                "token", token,
                "timezone", timezone,
                "git", String.valueOf(gitEnabled),
                "visualization_url", visualizationUrl,
                "server_zone_id", serverZoneId,
                "debug", debugCheckBox.isSelected() ? TRUE_VALUE : FALSE_VALUE,
                "status_bar_enabled", statusBarCheckBox.isSelected() ? TRUE_VALUE : FALSE_VALUE
        ));
        ZalviVoMetrics.initStatusBar();
        super.doOKAction();
        showStatusLegend();
    }

    private void onServerSelected() {
        String selectedServerName = (String) serverComboBox.getSelectedItem();
        MetricsConfig server = ServerRegistry.get(selectedServerName);
        // A null selection or a name the registry no longer knows leaves the form unchanged.
        if (selectedServerName != null && server != null) {
            this.selectedServer = server;
            loginField.setText(server.getSetting(SETTINGS_SECTION, "email"));
            timezoneBox.setSelectedItem(selectedServer.getSetting(SETTINGS_SECTION, "timezone"));
            serverUrlField.setText(selectedServer.getUrl());
            String statusBarEnabled = selectedServer.getSetting(SETTINGS_SECTION, "status_bar_enabled");
            statusBarCheckBox.setSelected(statusBarEnabled == null || !statusBarEnabled.trim().equalsIgnoreCase(FALSE_VALUE));
            String debug = selectedServer.getSetting(SETTINGS_SECTION, "debug");
            debugCheckBox.setSelected(debug != null && debug.trim().equalsIgnoreCase(TRUE_VALUE));
        }
    }

    private void onAddServer() {
        // Hidden while the nested dialog is open and shown again on either outcome.
        addServerButton.setVisible(false);
        AddServerDialog addServerDialog = new AddServerDialog(project);
        addServerDialog.show();
        if (addServerDialog.isOK()) {
            // The list is rebuilt from the registry only when a server was actually added. The
            // current server stays selected, as the fields still show it.
            DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<>(ServerRegistry.getServerUrls());
            comboBoxModel.setSelectedItem(selectedServer.getBaseName());
            serverComboBox.setModel(comboBoxModel);
            addServerButton.setVisible(true);
        } else {
            addServerButton.setVisible(true);
        }
    }

    private void onDeleteServer() {
        String selectedServerName = (String) serverComboBox.getSelectedItem();
        if (selectedServerName != null) {
            try {
                ServerRegistry.remove(selectedServerName, AuthType.LOGIN_PASSWORD);
                // Widgets and form state change only when the deleted entry is the one the form
                // shows.
                if (selectedServer.getBaseName().equals(selectedServerName)) {
                    for (Project project : ProjectManager.getInstanceIfCreated().getOpenProjects()) {
                        StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
                        if (statusBar != null) {
                            statusBar.removeWidget(selectedServer.getBaseName());
                        }
                    }

                    // The count is taken before the item leaves the combo, so 1 means the last
                    // server was deleted. close skips doOKAction, so nothing is saved before the
                    // add-server dialog opens. Otherwise the registry's first entry becomes
                    // current.
                    if (serverComboBox.getItemCount() == 1) {
                        this.close(OK_EXIT_CODE);
                        onAddServer();
                    } else {
                        selectedServer = ServerRegistry.first();
                        serverComboBox.removeItem(selectedServerName);

                        this.serverUrlField.setText(selectedServer.getUrl());
                        // Reloads login, timezone, URL and the checkboxes from whatever the combo
                        // now selects.
                        onServerSelected();
                    }
                }
                // Runs after any successful removal, including when a server other than the shown
                // one was deleted.
                ZalviVoMetrics.initStatusBar();
            } catch (IOException e) {
                // A failed removal is shown in a modal error message parented to the form.
                showError(e.getMessage());
            }
        }
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(this.formPanel, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
