/*
 * Settings dialog that lets the user switch among saved servers, edit their settings, and add or
 * delete servers. Choosing a server in the combo makes it currentDomain and reloads the email,
 * timezone, URL, status-bar flag and debug flag from its "settings" section. Saving writes every
 * field back under that section and rebuilds the status bar. Deleting the current server removes
 * its status bar widget from each open project. It then either falls back to the default server
 * or, if that was the last server, closes and opens the add-server dialog.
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
import kz.zalvivo.plugins.metrics.configs.AuthenticationType;
import kz.zalvivo.plugins.metrics.configs.ServerSettings;
import kz.zalvivo.plugins.metrics.factory.ServerSettingsFactory;

import org.jetbrains.annotations.Nullable;

public class Settings extends AbstractSettingsView {

    private final JCheckBox debug;
    private final JCheckBox statusBar;
    protected final JButton addServerButton;
    private final JComboBox<String> serverComboBox;
    /**
     * The server whose settings the form shows and saves. Switching, deleting and falling back to
     * the default all replace it.
     */
    private ServerSettings currentDomain;
    private final Project project;

    public Settings(@Nullable Project project, ServerSettings serverSettings) {
        super(project);
        this.project = project;
        setSize(700, 400);
        setTitle("Settings");
        setOKButtonText("Save");

        currentDomain = serverSettings;
        JLabel serverLabel = new JLabel("Select Server:", SwingConstants.CENTER);
        // The combo lists every known domain. The listener is attached only after the initial
        // selection is set, so building the dialog does not trigger a reload.
        serverComboBox = new ComboBox<>(ServerSettingsFactory.getAllDomains());
        serverComboBox.setSelectedItem(this.currentDomain.getDomain());
        serverComboBox.addActionListener(e -> updateFieldsBasedOnSelectedServer());

        // The label and combo go at positions 1 and 2 of the inherited form panel, right after its
        // first component.
        userInfoFormPanel.add(serverLabel, 1);
        userInfoFormPanel.add(serverComboBox, 2);

        // The URL field is hidden but still filled, because saving reads the URL from it.
        urlInput.setVisible(false);
        urlInput.setText(this.currentDomain.getUrl());

        loginInput.setText(this.currentDomain.getSettings("settings", "email"));
        timeZoneComboBox.setSelectedItem(this.currentDomain.getSettings("settings", "timezone"));

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));

        JPanel statusBarPanel = new JPanel();
        JLabel statusBarLabel = new JLabel("Show ZalviVo Metrics in status bar:");
        statusBarPanel.add(statusBarLabel);
        String statusBarValue = this.currentDomain.getSettings("settings", "status_bar_enabled");
        this.statusBar = new JCheckBox();
        // The status bar defaults to on: a missing value or anything other than "false" (trimmed,
        // any case) leaves it checked.
        this.statusBar.setSelected(statusBarValue == null || !statusBarValue.trim().equalsIgnoreCase("false"));
        statusBarPanel.add(this.statusBar);

        JPanel debugPanel = new JPanel();
        JLabel debugLabel = new JLabel("Debug:");
        debugPanel.add(debugLabel);

        String debugValue = this.currentDomain.getSettings("settings", "debug");
        this.debug = new JCheckBox();
        // Debug defaults to off: only "true" (trimmed, any case) checks it.
        this.debug.setSelected(debugValue != null && debugValue.trim().equalsIgnoreCase("true"));
        debugPanel.add(this.debug);

        JPanel companyInfoLinkPanel = new JPanel();
        JLabel companyInfoLabel = new JLabel("About our company");
        LinkPane companyLink = new LinkPane("https://company.example/", " here");
        companyInfoLinkPanel.add(companyInfoLabel);
        companyInfoLinkPanel.add(companyLink);

        outerPanel.add(statusBarPanel);
        outerPanel.add(debugPanel);
        outerPanel.add(companyInfoLinkPanel);
        outerPanel.add(reportProblemLinkPanel);

        JPanel buttonPanel = new JPanel();

        addServerButton = new JButton("Add Server");
        addServerButton.addActionListener(e -> openAddServerDialog());
        buttonPanel.add(addServerButton);

        JButton deleteServerButton = new JButton("Delete Server");
        deleteServerButton.addActionListener(e -> deleteSelectedServer());
        buttonPanel.add(deleteServerButton);
        outerPanel.add(buttonPanel);

        mainPanel.add(outerPanel, BorderLayout.SOUTH);
        // init() comes last so the dialog is built only after every panel has been added.
        init();
    }

    @Override
    public void doOKAction() {
        // Map.of rejects null values, so every inherited value passed here must be non-null when
        // the user saves.
        this.currentDomain.saveAllSettings(
                "settings",
                Map.of(
                        "url", urlInput.getText(),
                        "email", loginInput.getText(),
                        "token", token,
                        "timezone", timezone,
                        "git", String.valueOf(isGitEnabled),
                        "visualization_url", visualizationUrl,
                        "server_zone_id", serverZoneId,
                        "debug", this.debug.isSelected() ? "true" : "false",
                        "status_bar_enabled", this.statusBar.isSelected() ? "true" : "false"
                )
        );
        // The status bar is rebuilt from the saved settings before the dialog closes, and the
        // information dialog follows after it closes.
        ZalviVoMetrics.initStatusBar();
        super.doOKAction();
        showInformationDialog();
    }

    private void updateFieldsBasedOnSelectedServer() {
        String selectedServer = (String) serverComboBox.getSelectedItem();
        ServerSettings settings = ServerSettingsFactory.getInstance(selectedServer);

        // If nothing is selected or the factory has no settings for the domain, the form keeps its
        // current values.
        if (selectedServer != null && settings != null) {
            this.currentDomain = settings;
            loginInput.setText(settings.getSettings("settings", "email"));
            timeZoneComboBox.setSelectedItem(this.currentDomain.getSettings("settings", "timezone"));
            urlInput.setText(this.currentDomain.getUrl());
            String statusBarValue = this.currentDomain.getSettings("settings", "status_bar_enabled");
            statusBar.setSelected(statusBarValue == null || !statusBarValue.trim().equalsIgnoreCase("false"));
            String debugValue = this.currentDomain.getSettings("settings", "debug");
            debug.setSelected(debugValue != null && debugValue.trim().equalsIgnoreCase("true"));
        }
    }

    private void openAddServerDialog() {
        // The button is hidden while the add dialog is open and shown again whatever the result.
        addServerButton.setVisible(false);
        AddServerDialog addServerDialog = new AddServerDialog(project);
        addServerDialog.show();
        if (addServerDialog.isOK()) {
            // The list is rebuilt from the factory so a newly added server appears in the combo.
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(ServerSettingsFactory.getAllDomains());
            serverComboBox.setModel(model);
            addServerButton.setVisible(true);
        } else {
            addServerButton.setVisible(true);
        }
    }

    private void deleteSelectedServer() {
        String selectedServer = (String) serverComboBox.getSelectedItem();
        if (selectedServer != null) {
            try {
                // Removal always uses LOGIN_PASSWORD as the authentication type, whatever the
                // server was set up with.
                ServerSettingsFactory.removeServer(selectedServer, AuthenticationType.LOGIN_PASSWORD);

                // Widgets and form fields are reset only when the deleted server is the one being
                // edited. The widget id is the domain string itself.
                if (this.currentDomain.getDomain().equals(selectedServer)) {
                    for (Project openProject : ProjectManager.getInstanceIfCreated().getOpenProjects()) {
                        StatusBar projectStatusBar = WindowManager.getInstance().getStatusBar(openProject);
                        if (projectStatusBar != null) {
                            projectStatusBar.removeWidget(this.currentDomain.getDomain());
                        }
                    }

                    // The deleted entry is still in the combo, so a count of 1 means no server
                    // remains. The dialog then closes and asks for a new server.
                    if (serverComboBox.getItemCount() == 1) {
                        close(OK_EXIT_CODE);
                        openAddServerDialog();
                    } else {
                        // Otherwise the form falls back to the default server's settings, drops
                        // the deleted entry and reloads the fields from the combo's new selection.
                        this.currentDomain = ServerSettingsFactory.getDefaultServerSettings();
                        serverComboBox.removeItem(selectedServer);
                        urlInput.setText(this.currentDomain.getUrl());
                        updateFieldsBasedOnSelectedServer();
                    }
                }

                // The status bar is rebuilt after any deletion, not only after deleting the
                // current server.
                ZalviVoMetrics.initStatusBar();
            } catch (IOException e) {
                showErrorDialog(e.getMessage());
            }
        }
    }

    private void showErrorDialog(String errorMessage) {
        JOptionPane.showMessageDialog(userInfoFormPanel, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
    }

}
