/*
 * First-time login dialog. It adds company and bug-report links under the base form and checks the
 * URL format before the base class authenticates. On Save it registers the server, adds a status
 * bar widget for it in each open project, closes, and then shows the status legend.
 */
package kz.zalvivo.plugins.metrics.ui_dialogs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.datasource.ServerRegistry;
import kz.zalvivo.plugins.metrics.servers.AuthType;
import kz.zalvivo.plugins.metrics.servers.MetricsConfig;
import kz.zalvivo.plugins.metrics.widgets.ZalviVoStatusbarWidget;

import org.jetbrains.annotations.Nullable;

public class LoginDialog extends BaseSettingsDialog {

    public LoginDialog(@Nullable Project project) {
        super(project);
        // init runs last, after the footer has been added to contentPanel, because it builds the
        // window from createCenterPanel.
        setSize(700, 400);
        setTitle("Login");
        setOKButtonText("Save");

        JPanel aboutAndBugReportPanel = new JPanel();
        aboutAndBugReportPanel.setLayout(new BoxLayout(aboutAndBugReportPanel, BoxLayout.Y_AXIS));

        JPanel companyReferencePanel = new JPanel();
        JLabel companyReferenceLabel = new JLabel("About our company");
        LinkLabel link = new LinkLabel("https://company.example/", " here");
        companyReferencePanel.add(companyReferenceLabel);
        companyReferencePanel.add(link);
        aboutAndBugReportPanel.add(companyReferencePanel);
        aboutAndBugReportPanel.add(bugReportPanel);

        contentPanel.add(aboutAndBugReportPanel, BorderLayout.SOUTH);
        init();
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String patternString = "^https?://[a-zA-Z0-9-\\.]+(?:\\:\\d+)?$";
        Pattern pattern = Pattern.compile(patternString);
        boolean isUrlValid = pattern.matcher(serverUrlField.getText()).matches();
        if (!isUrlValid) {
            return new ValidationInfo("Invalid url.", serverUrlField);
        }
        return super.doValidate();
    }

    @Override
    public void doOKAction() {
        // Map.of rejects null values, so this depends on doValidate having set token, timezone and
        // the server settings. The registry key is what MetricsConfig.extractHost returns for the
        // URL.
        MetricsConfig config = ServerRegistry.register(MetricsConfig.extractHost(serverUrlField.getText()), Map.of(
                "url", serverUrlField.getText(),
                "email", loginField.getText(),
                "token", this.token,
                "timezone", this.timezone,
                "server_zone_id", serverZoneId,
                "visualization_url", visualizationUrl,
                "status_bar_enabled", TRUE_VALUE,
                "debug", FALSE_VALUE,
                "git", String.valueOf(gitEnabled)
        ), AuthType.LOGIN_PASSWORD);
        // A widget is added only where none exists under this server's base name, so a repeated
        // login does not add a second one.
        for (Project project : Objects.requireNonNull(ProjectManager.getInstanceIfCreated()).getOpenProjects()) {
            StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
            if (statusBar != null && statusBar.getWidget(config.getBaseName()) == null) {
                statusBar.addWidget(new ZalviVoStatusbarWidget(project, config.getBaseName()));
            }
        }
        ZalviVoMetrics.initStatusBar();
        // super closes the dialog after the flag is lowered; the legend then opens as its own
        // blocking dialog.
        super.doOKAction();
        showStatusLegend();
    }

    public void showDialog() {
        // Blocks until the modal dialog closes.
        show();
    }
}
