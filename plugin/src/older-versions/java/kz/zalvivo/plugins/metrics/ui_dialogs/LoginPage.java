/*
 * Serves as the first-time login dialog, adding a south panel of links to the base form and
 * checking the URL's shape before running the base server validation. On Save, it builds a
 * ServerSettings keyed by the URL's domain from the typed and fetched values, adds a status bar
 * widget to each open project that lacks one, closes, and then shows the status information
 * dialog. The constructor calls init last, after the south panel is in place.
 */
package kz.zalvivo.plugins.metrics.ui_dialogs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.configs.AuthenticationType;
import kz.zalvivo.plugins.metrics.configs.ServerSettings;
import kz.zalvivo.plugins.metrics.factory.ServerSettingsFactory;
import kz.zalvivo.plugins.metrics.widgets.ZalviVoStatusbarWidget;

import org.jetbrains.annotations.Nullable;

/**
 * Extends AbstractSettingsView for the initial plugin configuration
 */
public class LoginPage extends AbstractSettingsView {

    // INITIALIZATION
    public LoginPage(@Nullable Project project) {
        // The superclass builds the title and the form; this constructor adds the south panel and
        // calls init last, so createCenterPanel returns the complete mainPanel.
        super(project);
        setSize(700, 400);
        setTitle("Login");
        setOKButtonText("Save");

        final JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));

        final JPanel companyInfoLinkPanel = new JPanel();
        final JLabel companyInfoLabel = new JLabel("About our company");
        final LinkPane companyLink = new LinkPane("https://company.example/", " here");
        companyInfoLinkPanel.add(companyInfoLabel);
        companyInfoLinkPanel.add(companyLink);
        outerPanel.add(companyInfoLinkPanel);
        // The base class's report panel goes under the company link, and BoxLayout Y_AXIS stacks
        // the two vertically.
        outerPanel.add(reportProblemLinkPanel);

        mainPanel.add(outerPanel, BorderLayout.SOUTH);
        init();
    }

    // VALIDATION
    @Override
    protected @Nullable ValidationInfo doValidate() {
        // The pattern accepts http or https, then a host of letters, digits, hyphens and dots,
        // then an optional port, and nothing more. A path or even a trailing slash makes the match
        // fail.
        String urlPattern = "^https?://[a-zA-Z0-9-\\.]+(?:\\:\\d+)?$";
        Pattern compile = Pattern.compile(urlPattern);
        Matcher matcherUrl = compile.matcher(urlInput.getText());
        // This local check runs first, so a malformed URL never triggers the network requests in
        // the base doValidate, and the error is attached to the URL field.
        if (!matcherUrl.matches())
            return new ValidationInfo("Invalid url.", urlInput);
        return super.doValidate();
    }

    // WHEN CLICKED SAVE
    @Override
    public void doOKAction() {
        // The domain taken from the URL is the key for the saved settings and the ID of the status
        // bar widget.
        final String savedUrlDomain = ServerSettings.getDomainInUrl(urlInput.getText());
        // Map.of rejects null values, so this relies on doValidate having set token, timezone,
        // serverZoneId and visualizationUrl to non-null values.
        final ServerSettings newServerSettings = ServerSettingsFactory.createServerSettings(
                savedUrlDomain,
                Map.of(
                        "url", urlInput.getText(),
                        "email", loginInput.getText(),
                        "token", token,
                        "timezone", timezone,
                        "server_zone_id", serverZoneId,
                        "visualization_url", visualizationUrl,
                        "status_bar_enabled", TRUE_VALUE,
                        "debug", FALSE_VALUE,
                        "git", String.valueOf(isGitEnabled)
                ),
                AuthenticationType.LOGIN_PASSWORD
        );

        // Update project status bars
        final ProjectManager projectManager = ProjectManager.getInstanceIfCreated();
        // requireNonNull throws if the ProjectManager has not been created yet.
        for (Project openProject : Objects.requireNonNull(projectManager).getOpenProjects()) {
            final StatusBar statusBar = WindowManager.getInstance().getStatusBar(openProject);
            if (statusBar == null) {
                continue;
            }
            // add to status bar
            {
                // The widget is looked up by domain, so saving again for the same domain does not
                // add a duplicate.
                StatusBarWidget widget = statusBar.getWidget(newServerSettings.getDomain());
                if (widget == null) {
                    final ZalviVoStatusbarWidget newWidget = new ZalviVoStatusbarWidget(openProject, newServerSettings.getDomain());
                    statusBar.addWidget(newWidget);
                }
            }
        }

        ZalviVoMetrics.initStatusBar();

        // The superclass clears the open flag and closes the dialog before the information dialog
        // is shown.
        super.doOKAction();

        showInformationDialog();
    }

    /**
     * Only shows the dialog, which the constructor has already initialised.
     */
    public void promptForEmail() {
        show();
    }

}
