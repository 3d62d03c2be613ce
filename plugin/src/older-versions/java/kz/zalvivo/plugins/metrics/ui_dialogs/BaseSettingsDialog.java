/*
 * Base for the login and settings dialogs. It builds a header with a logo matched to the theme,
 * plus a form with server URL, login, password and timezone fields, and it authenticates against
 * the server when the user confirms. Validation is not continuous, so doValidate runs on OK. A
 * successful run fills the token, timezone and server-settings fields, which subclasses persist in
 * their doOKAction. A static settings-window-open flag is raised in the constructor and lowered by
 * both OK and Cancel. Subclasses add their footer and then call init themselves.
 */
package kz.zalvivo.plugins.metrics.ui_dialogs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.models.JwtTokenDto;
import kz.zalvivo.plugins.metrics.models.ServerSettingsDto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseSettingsDialog extends DialogWrapper {
    /**
     * Root of the dialog; subclasses add their own rows to its SOUTH slot before calling init.
     */
    protected final JPanel contentPanel;
    protected final JPanel headerPanel;
    protected final JPanel formPanel;
    protected JLabel serverUrlLabel;
    protected JTextField serverUrlField;
    protected JLabel loginLabel;
    protected JTextField loginField;
    protected JLabel passwordLabel;
    protected JPasswordField passwordField;
    protected JLabel timezoneLabel;
    protected JComboBox<String> timezoneBox;
    protected JPanel bugReportPanel;
    protected JLabel bugReportLabel;

    /**
     * timezone is set at the start of every validation. This field and the others in this group
     * are set only when validation succeeds; until then they hold null or false.
     */
    protected String token;
    protected String savedText;
    protected String timezone;
    protected boolean gitEnabled;
    protected String serverZoneId;
    protected String visualizationUrl;

    /**
     * Section name under which every per-server key is read and written.
     */
    public static final String SETTINGS_SECTION = "settings";
    /**
     * Stored booleans are written as these lowercase strings and read back case-insensitively by
     * the subclasses.
     */
    public static final String FALSE_VALUE = "false";
    public static final String TRUE_VALUE = "true";

    protected BaseSettingsDialog(@Nullable Project project) {
        super(project, true);
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setMaximumSize(new Dimension(700, 400));
        headerPanel = createHeaderPanel();
        // One listener is shared by every text field in the form.
        formPanel = createFormPanel(createDocumentListener());
        contentPanel.add(headerPanel, BorderLayout.NORTH);
        contentPanel.add(formPanel, BorderLayout.CENTER);
        // Raised here and lowered again in doOKAction and doCancelAction.
        ZalviVoMetrics.setIsSettingsWindowOpen(true);
    }

    private JPanel createFormPanel(DocumentListener documentListener) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        // Side insets of 150 px on each side keep the fields in a narrow centre column.
        panel.setBorder(JBUI.Borders.empty(5, 150));

        serverUrlLabel = new JLabel("Server URL");
        serverUrlField = new JTextField();
        serverUrlLabel.setBorder(JBUI.Borders.emptyTop(5));
        serverUrlField.getDocument().addDocumentListener(documentListener);
        panel.add(serverUrlLabel);
        panel.add(serverUrlField);

        loginLabel = new JLabel("Login");
        loginField = new JTextField();
        loginField.getDocument().addDocumentListener(documentListener);
        loginLabel.setBorder(JBUI.Borders.emptyTop(5));
        panel.add(loginLabel);
        panel.add(loginField);

        passwordLabel = new JLabel("Password");
        passwordField = new JPasswordField();
        passwordField.getDocument().addDocumentListener(documentListener);
        passwordLabel.setBorder(JBUI.Borders.emptyTop(5));
        panel.add(passwordLabel);
        panel.add(passwordField);

        timezoneLabel = new JLabel("Timezone");
        timezoneLabel.setBorder(JBUI.Borders.emptyTop(5));
        // Lists every zone ID the JVM knows and preselects the machine's default; subclasses may
        // overwrite that with a stored value.
        timezoneBox = new JComboBox<>(TimeZone.getAvailableIDs());
        timezoneBox.setSelectedItem(TimeZone.getDefault().getID());

        panel.add(timezoneLabel);
        panel.add(timezoneBox);

        // Built here but not added to the form; the subclasses place it in their footers.
        bugReportPanel = new JPanel();
        bugReportLabel = new JLabel("Report a Bug or Suggestion");
        LinkLabel link = new LinkLabel("https://support.example/bot", " here");
        bugReportPanel.add(bugReportLabel);
        bugReportPanel.add(link);
        return panel;
    }

    protected JPanel createHeaderPanel() {
        JPanel headerPanel = new JPanel();
        JLabel logoLabel;
        try (InputStream logoStream = getLogoStream()) {
            // Scales the logo to 28x36 px. An IOException falls back to a label that shows the
            // exception message instead of an icon.
            Image logoImage = ImageIO.read(logoStream).getScaledInstance(28, 36, Image.SCALE_SMOOTH);
            ImageIcon logoIcon = new ImageIcon(logoImage);
            logoLabel = new JLabel(logoIcon);
        } catch (IOException e) {
            logoLabel = new JLabel(e.getMessage());
        }
        JLabel companyNameLabel = new JLabel("Acme Metrics");
        companyNameLabel.setFont(new Font("Arial", Font.BOLD, 16));
        logoLabel.setBorder(JBUI.Borders.emptyRight(5));
        headerPanel.add(logoLabel);
        headerPanel.add(companyNameLabel);
        headerPanel.setBorder(JBUI.Borders.empty(10, 0));
        return headerPanel;
    }

    @NotNull
    private static InputStream getLogoStream() throws IOException {
        String theme = JBColor.isBright() ? "light" : "dark";
        // The resource path chooses the light or dark logo for the current theme. A missing
        // resource is turned into an IOException so that createHeaderPanel can fall back.
        InputStream logoStream = BaseSettingsDialog.class.getClassLoader().getResourceAsStream("images/icons/logo-" + theme + "-theme.png");
        if (logoStream == null) {
            throw new IOException("Could not find logo-dark-theme.png");
        }
        return logoStream;
    }

    /**
     * All three document events share one handler: any edit clears the error from the last
     * validation and re-enables OK.
     */
    private DocumentListener createDocumentListener() {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                setErrorText(null);
                getOKAction().setEnabled(true);
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                insertUpdate(event);
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                insertUpdate(event);
            }
        };
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return contentPanel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // The login is trimmed, but the password and the server URL are sent exactly as typed.
        String login = loginField.getText().trim();
        String password = new String(passwordField.getPassword());
        // A null selection falls back to the JVM default zone, so the zone sent to the server is
        // never null.
        timezone = (String) timezoneBox.getSelectedItem();
        if (timezone == null) {
            timezone = TimeZone.getDefault().getID();
        }
        // Blocking request; a null response is reported as an error. Status 500 is treated as bad
        // credentials and 502 as a wrong URL or a network problem. Every other status, including
        // other error codes, goes on to have its body parsed as a token.
        HttpResponse<String> response = ApiClient.getToken(login, password, serverUrlField.getText(), timezone);
        if (response == null) {
            return new ValidationInfo("Response from server null.");
        }
        if (response.statusCode() == 500) {
            return new ValidationInfo("Invalid login or password.");
        }
        if (response.statusCode() == 502) {
            return new ValidationInfo("Bad gateway make sure you are wrote correct url or check connection to the internet");
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Only a JSON parse failure returns an error here, with the raw body appended. The
            // server settings are fetched in a second request only after the token has parsed.
            JwtTokenDto tokenObject = mapper.readValue(response.body(), JwtTokenDto.class);
            token = tokenObject.getToken();
            ServerSettingsDto settings = ApiClient.getServerSettings(serverUrlField.getText());
            gitEnabled = settings.getGitEnabled();
            serverZoneId = settings.getServerZoneId();
            visualizationUrl = settings.getVisualizationUrl();
            // null tells DialogWrapper the input is valid, so OK can proceed.
            return null;
        } catch (JsonProcessingException e) {
            return new ValidationInfo("token invalid " + response.body());
        }
    }

    @Override
    protected boolean continuousValidation() {
        // With this false, doValidate and its network calls run only when OK is pressed, not on
        // every keystroke.
        return false;
    }

    @Override
    public void doCancelAction() {
        // Records that the user left the login before the normal cancel closes the dialog.
        ZalviVoMetrics.setIsLoginPageCanceled(true);
        ZalviVoMetrics.setIsSettingsWindowOpen(false);
        super.doCancelAction();
    }

    @Override
    public void doOKAction() {
        ZalviVoMetrics.setIsSettingsWindowOpen(false);
        super.doOKAction();
    }

    /**
     * Shows the legend under the same header in a separate blocking dialog. gitEnabled from the
     * last validation decides whether the not-in-company row appears.
     */
    void showStatusLegend() {
        MessageDialogBuilder builder = new MessageDialogBuilder();
        builder.setTitle("Information about project statuses");
        builder.setMessageType(JOptionPane.INFORMATION_MESSAGE);

        JPanel panel = new JPanel(new BorderLayout());
        JPanel headerPanel = createHeaderPanel();
        panel.add(headerPanel, BorderLayout.NORTH);
        JPanel legendPanel = MessageDialogBuilder.createLegendPanel(this.gitEnabled);
        panel.add(legendPanel, BorderLayout.CENTER);

        JPanel placeholderPanel = new JPanel();
        // An empty 50 px strip on the right keeps the legend away from the dialog edge.
        placeholderPanel.setPreferredSize(new Dimension(50, 0));
        panel.add(placeholderPanel, BorderLayout.EAST);

        builder.addComponent(panel);
        builder.show();
    }
}
