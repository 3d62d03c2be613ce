/*
 * Settings dialog for the registered metrics servers, built on the panels and fields inherited
 * from SettingsDialog. A combo box of registry keys decides which ServerConfig is held in config,
 * and selecting a key reloads the login, URL and timezone fields from ServerRegistry. Save writes
 * a new LoginPasswordSettingsConfig back through ServerRegistry and rebuilds the status bar. The
 * Add and Delete buttons change the registry directly and then resync the combo box and config.
 */
package kz.zalvivo.plugins.metrics.dialogs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.configs.LoginPasswordSettingsConfig;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * This class represents a dialog that displays server settings in ZalviVo Metrics plugin, providing
 * the user with ability to change the selected server and its properties.
 *
 */
public class ServerSettingsDialog extends SettingsDialog {
    private static final String SERVER_CARD = "SERVER";
    private static final String COMPANY_CARD = "COMPANY";
    private final JLabel serverLabel;
    private final JPanel cardPanel;
    private final CardLayout cardLayout;

    private final JComboBox<String> serverComboBox;
    private final JCheckBox debugCheckBox;
    private final JCheckBox statusBarCheckBox;
    private final JButton addServerButton;
    private final JButton deleteServerButton;
    /**
     * The server whose settings the fields currently show; onServerSelected and deleteServer
     * replace it.
     */
    private ServerConfig config;
    private final Project project;

    public ServerSettingsDialog(@Nullable Project project, ServerConfig config) {
        super(project);
        this.project = project;

        setSize(700, 400);
        setTitle("Settings");
        setOKButtonText("Save");

        final JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(headerPanel);
        topPanel.add(Box.createVerticalStrut(10));
        contentPanel.add(topPanel, BorderLayout.NORTH);

        this.config = config;
        serverLabel = new JLabel("Select Server:");
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        serverComboBox = new ComboBox<>(ServerRegistry.getServerKeys());
        // The selection is set before the listener is attached, so the initial value does not
        // trigger onServerSelected; the fields are filled from config directly below.
        serverComboBox.setSelectedItem(this.config.getServerKey());
        serverComboBox.addActionListener((ActionEvent event) -> onServerSelected());

        formPanel.add(serverLabel, 1);
        formPanel.add(cardPanel, 2);
        formPanel.setBorder(JBUI.Borders.empty(10, 150));

        cardPanel.add(serverComboBox, SERVER_CARD);

        // The URL row leaves the form, but urlField keeps its text and is still read on Save.
        formPanel.remove(urlLabel);
        formPanel.remove(urlField);
        ((GridLayout)formPanel.getLayout()).setVgap(3);

        loginField.setText(this.config.getEmail());
        timezoneBox.setSelectedItem(this.config.getTimezone());

        final JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));

        JPanel showInStatusBarPanel = new JPanel();
        showInStatusBarPanel.add(new JLabel("Show ZalviVo Metrics in status bar:"));
        statusBarCheckBox = new JCheckBox();
        statusBarCheckBox.setSelected(this.config.isStatusBarEnabled());
        showInStatusBarPanel.add(statusBarCheckBox);

        JPanel debugPanel = new JPanel();
        debugPanel.add(new JLabel("Debug:"));
        debugCheckBox = new JCheckBox();
        debugCheckBox.setSelected(this.config.isDebug());
        debugPanel.add(debugCheckBox);

        addServerButton = new JButton("Add Server");
        deleteServerButton = new JButton("Delete Server");

        JPanel serverButtonPanel = new JPanel();
        addServerButton.addActionListener(e -> onAddServer());
        deleteServerButton.addActionListener(e -> deleteServer());
        serverButtonPanel.add(addServerButton);
        serverButtonPanel.add(deleteServerButton);
        bottomPanel.add(showInStatusBarPanel);
        bottomPanel.add(debugPanel);
        bottomPanel.add(serverButtonPanel);

        contentPanel.add(bottomPanel, BorderLayout.SOUTH);
        // Starts in server mode, which also copies the config URL into the hidden urlField; init()
        // comes last, after every component exists.
        switchLoginMode(false);
        this.init();
    }

    protected void switchLoginMode(boolean companyLoginMode) {
        if (companyLoginMode) {
            serverLabel.setText("Company login:");
            cardLayout.show(cardPanel, COMPANY_CARD);
            extraField.setText(config.getCompanyLogin());
            addServerButton.setVisible(false);
            deleteServerButton.setVisible(false);
        } else {
            urlField.setText(config.getUrl());
            serverLabel.setText("Select Server:");
            cardLayout.show(cardPanel, SERVER_CARD);
            addServerButton.setVisible(true);
            deleteServerButton.setVisible(true);
        }
        // Revalidate and repaint make the new label text, shown card and button visibility take
        // effect in the laid-out form.
        formPanel.revalidate();
        formPanel.repaint();
    }

    @Override
    public void doOKAction() {
        // The registry key is the host extracted from the trimmed URL, so an entry already
        // registered under that key is replaced and its queued heartbeats and datasource events
        // carry over. Token, timezone, zone id, visualization URL and git flag come from inherited
        // state, while the status bar and debug flags come from the checkboxes.
        String serverUrl = urlField.getText().trim();
        ServerRegistry.addServer(ServerConfig.extractHost(serverUrl), new LoginPasswordSettingsConfig(serverUrl,
                loginField.getText(), token, timezone, serverZoneId, visualizationUrl, statusBarCheckBox.isSelected(),
                gitEnabled, debugCheckBox.isSelected(), null));
        // The status bar is rebuilt from the updated registry before the dialog closes;
        // showStatusLegend runs only after super.doOKAction has closed it.
        ZalviVoMetrics.initStatusBar();
        super.doOKAction();
        showStatusLegend();
    }

    private void onServerSelected() {
        String selectedServerKey = (String) serverComboBox.getSelectedItem();
        ServerConfig selectedServerConfig = ServerRegistry.getServer(selectedServerKey);

        // A key missing from the registry leaves config and the fields unchanged.
        if (selectedServerKey != null && selectedServerConfig != null) {
            this.config = selectedServerConfig;
            loginField.setText(this.config.getEmail());
            urlField.setText(this.config.getUrl());
            timezoneBox.setSelectedItem(this.config.getTimezone());
        }
    }

    private void onAddServer() {
        // Hidden while the modal AddServerDialog is open and shown again whatever its result.
        addServerButton.setVisible(false);
        AddServerDialog dialog = new AddServerDialog(project);
        dialog.show();
        if (dialog.isOK()) {
            DefaultComboBoxModel<String> newModel = new DefaultComboBoxModel<>(ServerRegistry.getServerKeys());
            // The current server stays selected, as the fields still show it.
            newModel.setSelectedItem(newModel.getElementAt(newModel.getIndexOf(this.config.getServerKey())));
            serverComboBox.setModel(newModel);
        }
        addServerButton.setVisible(true);
    }

    private void deleteServer() {
        String selectedServerKey = (String) serverComboBox.getSelectedItem();

        if (selectedServerKey != null) {
            try {
                ServerRegistry.removeServer(selectedServerKey);
                if (this.config.getServerKey().equals(selectedServerKey)) {
                    // The loop variable shadows the dialog's project field, so the widget named by
                    // the server key is removed from every open project's status bar.
                    for (Project project : ProjectManager.getInstanceIfCreated().getOpenProjects()) {
                        StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
                        if (statusBar != null) {
                            statusBar.removeWidget(this.config.getServerKey());
                        }
                    }
                    // One item left means the deleted server was the last: the dialog closes and
                    // the add-server flow starts at once.
                    if (serverComboBox.getItemCount() == 1) {
                        this.close(OK_EXIT_CODE);
                        onAddServer();
                    } else {
                        this.config = ServerRegistry.getFirstServer();
                        // Removing the selected item makes the combo box select another one and
                        // fire its listener, so onServerSelected may replace the first server set
                        // above with that item's config.
                        serverComboBox.removeItem(selectedServerKey);
                        onServerSelected();
                    }
                }
                // Runs after every successful removal so the status bar matches the remaining
                // servers.
                ZalviVoMetrics.initStatusBar();
            } catch (IOException e) {
                    // An IOException from a file deletion in the registry is shown to the user
                    // instead of propagating.
                    JOptionPane.showMessageDialog(formPanel, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
