/*
 * Login form built on SettingsDialog. The constructor moves the inherited header into a new top
 * panel. doValidate checks the URL shape before the inherited checks. doOKAction registers the
 * server from the form fields and from the token, zones and flags SettingsDialog collected. After
 * saving, each open project's status bar gets a widget for the new server, the widgets are
 * refreshed, and the status legend is shown.
 */
package kz.zalvivo.plugins.metrics.dialogs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;

import java.awt.BorderLayout;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.configs.LoginPasswordSettingsConfig;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.widgets.ZalviVoStatusbarWidget;

import org.jetbrains.annotations.Nullable;

/**
 * The LoginDialog class is responsible for displaying and processing the login dialog in ZalviVo Metrics plugin.
 * It extends the SettingsDialog class which provides a structure for the login dialog.
 *
 */
public class LoginDialog extends SettingsDialog {

    /**
     * Constructor for the LoginDialog class.
     * initializes the login dialog and sets its properties such as size, title and OK button text.
     * @param project the current project.
     */
    public LoginDialog(@Nullable Project project) {
        super(project);

        setSize(700, 400);
        setTitle("Login");
        setOKButtonText("Save");

        // headerPanel is taken out of contentPanel and put into a vertical box, which becomes the
        // NORTH region.
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(headerPanel);
        contentPanel.remove(headerPanel);
        contentPanel.add(topPanel, BorderLayout.NORTH);

        // Called last, after the panels are rearranged, so the dialog is built from the final
        // layout.
        init();
    }

    @Override
    @Nullable
    protected ValidationInfo doValidate() {
        Pattern pattern =
                Pattern.compile("^https?://[a-zA-Z0-9-\\.]+(?:\\:\\d+)?$");
        Matcher m = pattern.matcher(urlField.getText());
        if (!m.matches()) {
            return new ValidationInfo("Invalid url.", urlField);
        }
        return super.doValidate();
    }

    @Override
    public void doOKAction() {
        String serverUrl = urlField.getText();
        // The registry key is the host extracted from the URL; token, timezone, serverZoneId,
        // visualizationUrl and gitEnabled are fields held by SettingsDialog.
        ServerConfig config = ServerRegistry.addServer(ServerConfig.extractHost(serverUrl),
                new LoginPasswordSettingsConfig(serverUrl, loginField.getText(), token,
                        timezone, serverZoneId, visualizationUrl, true, gitEnabled, false, null));
        // Adds the widget to each open project's status bar straight away, before initStatusBar
        // also handles disabled and removed servers and schedules a refresh.
        for (Project project : Objects.requireNonNull(ProjectManager.getInstanceIfCreated()).getOpenProjects()) {
            StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
            if (statusBar != null) {
                StatusBarWidget widget = statusBar.getWidget(config.getServerKey());
                if (widget == null) {
                    statusBar.addWidget(new ZalviVoStatusbarWidget(project, config.getServerKey()));
                }
            }
        }
        ZalviVoMetrics.initStatusBar();
        super.doOKAction();
        // Runs after super.doOKAction(), so the legend appears once the dialog has closed.
        showStatusLegend();
    }

    public void showDialog() {
        show();
    }
}
