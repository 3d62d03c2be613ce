/*
 * Builds a modal dialog that collects a server URL, login, password and timezone, and during
 * validation exchanges them for a token and then fetches server settings. The constructor stacks a
 * title panel (a theme-dependent logo plus a label) and a grid form into mainPanel, which
 * createCenterPanel hands to the DialogWrapper. The constructor does not call init, so a subclass
 * adds its own components and then calls init itself. doValidate stores the token, git flag,
 * server zone and visualization URL in protected fields for subclasses to read after OK. A
 * ZalviVoMetrics flag marks the window as open from construction until OK or cancel clears it.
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
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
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

/**
 * Base class for settings view
 * Provide basic functions and auth settings
 */
public class AbstractSettingsView extends DialogWrapper {
    // MAIN PANELS USED FOR CHANGE IN SUBCLASSES
    protected final JPanel mainPanel = new JPanel(new BorderLayout());
    /**
     * Both panels are built once in the constructor and placed north and center of mainPanel,
     * which leaves the south region free for subclasses.
     */
    protected final JPanel titlePanel;
    protected final JPanel userInfoFormPanel;

    protected JLabel urlLabel;
    protected JTextField urlInput;
    protected JLabel loginLabel;
    protected JTextField loginInput;
    protected JLabel passwordLabel;
    protected JPasswordField passwordInput;
    protected JLabel timeZoneLabel;
    protected JComboBox<String> timeZoneComboBox;
    /**
     * This panel is created in getUserInfoFormPanel but is not added to the form, so a subclass
     * decides where it goes, as LoginPage does in its south panel.
     */
    protected JPanel reportProblemLinkPanel;
    protected JLabel reportProblemLabel;

    /**
     * Values filled in after token validation in dialogs
     **/
    protected String token;
    protected String refreshToken;
    /**
     * Set by doValidate from the combo box, falling back to the JVM default zone ID when nothing
     * is selected; it is assigned even when validation later fails.
     */
    protected String timezone;
    /**
     * These three are copied from the server settings only after the token response parses; until
     * then they keep their defaults of false and null.
     */
    protected boolean isGitEnabled;
    protected String serverZoneId;
    protected String visualizationUrl;


    /**
     * The title panel is built before the form, and the shared document listener is created first
     * because every text field registers it while the form is built.
     */
    protected AbstractSettingsView(@Nullable Project project) {
        super(project, true);
        mainPanel.setMaximumSize(new Dimension(700, 400));

        titlePanel = getTitlePanel();
        userInfoFormPanel = getUserInfoFormPanel(getDocumentListener());
        mainPanel.add(titlePanel, BorderLayout.NORTH);
        mainPanel.add(userInfoFormPanel, BorderLayout.CENTER);

        // This flag is cleared again by both doOKAction and doCancelAction.
        ZalviVoMetrics.setIsSettingsWindowOpen(true);
    }

    /**
     * Init panel with user info fields
     *
     * @param documentListener - listener for text fields
     * @return - user info panel
     */
    private JPanel getUserInfoFormPanel(DocumentListener documentListener) {
        // A row count of zero lets GridLayout add as many rows as there are components, in one
        // column, so each label and input stacks in its own equal-height row, padded 5 px top and
        // bottom and 150 px on each side.
        final JPanel userInfoOuterPanel = new JPanel(new GridLayout(0, 1));
        userInfoOuterPanel.setBorder(JBUI.Borders.empty(5, 150));

        urlLabel = new JLabel("Server URL");
        urlInput = new JTextField();

        urlLabel.setBorder(JBUI.Borders.emptyTop(5));

        urlInput.getDocument().addDocumentListener(documentListener);
        userInfoOuterPanel.add(urlLabel);
        userInfoOuterPanel.add(urlInput);

        loginLabel = new JLabel("Login");
        loginInput = new JTextField();
        loginInput.getDocument().addDocumentListener(documentListener);
        loginLabel.setBorder(JBUI.Borders.emptyTop(5));
        userInfoOuterPanel.add(loginLabel);
        userInfoOuterPanel.add(loginInput);

        passwordLabel = new JLabel("Password");
        passwordInput = new JPasswordField();
        passwordInput.getDocument().addDocumentListener(documentListener);
        passwordLabel.setBorder(JBUI.Borders.emptyTop(5));
        userInfoOuterPanel.add(passwordLabel);
        userInfoOuterPanel.add(passwordInput);

        timeZoneLabel = new JLabel("Timezone");
        timeZoneLabel.setBorder(JBUI.Borders.emptyTop(5));
        // Lists every ID from TimeZone.getAvailableIDs and preselects the JVM default, so an
        // untouched combo box still yields a zone.
        timeZoneComboBox = new JComboBox<>(TimeZone.getAvailableIDs());
        timeZoneComboBox.setSelectedItem(TimeZone.getDefault().getID());
        userInfoOuterPanel.add(timeZoneLabel);
        userInfoOuterPanel.add(timeZoneComboBox);

        reportProblemLinkPanel = new JPanel();
        reportProblemLabel = new JLabel("Report a Bug or Suggestion");
        final LinkPane reportProblemLink = new LinkPane("https://support-bot.example/", " here");
        reportProblemLinkPanel.add(reportProblemLabel);
        reportProblemLinkPanel.add(reportProblemLink);

        return userInfoOuterPanel;
    }

    /**
     * Get panel with plugin title including logo
     *
     * @return - JPanel
     */
    protected JPanel getTitlePanel() {
        JPanel panel = new JPanel();
        JLabel imageLabel = null;
        // Try-with-resources closes the logo stream. A missing resource makes getLogoImage throw
        // IOException, and the catch below then shows the exception message in place of the image.
        try (InputStream inputStream = getLogoImage()) {
            BufferedImage img = ImageIO.read(inputStream);
            // Scales the logo to 28 by 36 pixels with smooth scaling.
            Image dimg = img.getScaledInstance(28, 36,
                    java.awt.Image.SCALE_SMOOTH);
            ImageIcon imageIcon = new ImageIcon(dimg);
            imageLabel = new JLabel(imageIcon);
        } catch (IOException e) {
            imageLabel = new JLabel(e.getMessage());
        }

        JLabel titleLabel = new JLabel("Acme Metrics");

        titleLabel.setFont(new Font("Arial", Font.BOLD, 16));


        imageLabel.setBorder(JBUI.Borders.emptyRight(5));

        panel.add(imageLabel);
        panel.add(titleLabel);

        panel.setBorder(JBUI.Borders.empty(10, 0));

        return panel;
    }

    /**
     * Get logo image for plugin based on current theme
     *
     * @return - InputStream
     * @throws IOException - If an I/O error occurs
     */
    private @NotNull
    static InputStream getLogoImage() throws IOException {
        // JBColor.isBright picks the theme suffix. For example, a dark theme loads
        // images/icons/logo-dark-theme.png.
        String currentTheme = JBColor.isBright() ? "light" : "dark";
        ClassLoader classLoader = AbstractSettingsView.class.getClassLoader();
        final InputStream inputStream = classLoader.getResourceAsStream("images/icons/logo-" + currentTheme + "-theme.png");
        // getResourceAsStream signals a missing resource with null, and this turns it into the
        // IOException that getTitlePanel catches.
        if (inputStream == null)
            throw new IOException("Could not find logo-dark-theme.png");
        return inputStream;
    }

    /**
     * Document Listener for settings dialogs
     *
     * @return DocumentListener
     */
    private DocumentListener getDocumentListener() {
        // All three callbacks route to insertUpdate, so any edit clears the error text left by a
        // failed validation and re-enables the OK button.
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                setErrorText(null);
                getOKAction().setEnabled(true);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                insertUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                insertUpdate(e);
            }
        };
    }

    /**
     * DialogWrapper calls this during init, so everything added to mainPanel before init is
     * included.
     */
    @Override
    protected @Nullable JComponent createCenterPanel() {
        return mainPanel;
    }

    /**
     * Prevent invalid user input
     *
     * @return ValidationInfo
     */
    @Override
    protected @Nullable ValidationInfo doValidate() {
        // The login is trimmed before sending, but the password and the URL are passed as typed.
        final String loginText = loginInput.getText().trim();
        final String passwordText = new String(passwordInput.getPassword());

        timezone = (String) timeZoneComboBox.getSelectedItem();
        if (timezone == null) {
            timezone = TimeZone.getDefault().getID();
        }
        // Validation makes a network request. A null response, status 500 and status 502 each map
        // to their own message.
        final HttpResponse<String> response = ApiClient.getToken(loginText, passwordText, urlInput.getText(), timezone);

        if (response == null) {
            return new ValidationInfo("Response from server null.");
        }

        if (response.statusCode() == 500) {
            return new ValidationInfo("Invalid login or password.");
        }

        if (response.statusCode() == 502) {
            return new ValidationInfo("Bad gateway make sure you are wrote correct url or check connection to the internet");
        }

        // Any other status falls through to JSON parsing, so an unexpected error body surfaces as
        // the token-invalid message, which includes the raw body.
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            JwtTokenDto responseDto = objectMapper.readValue(response.body(), JwtTokenDto.class);

            token = responseDto.getToken();

            // Server settings are fetched only after the token has parsed, using the URL text
            // exactly as typed.
            ServerSettingsDto serverSettingsDto = ApiClient.getServerSettings(urlInput.getText());

            isGitEnabled = serverSettingsDto.getGitEnabled();
            serverZoneId = serverSettingsDto.getServerZoneId();
            visualizationUrl = serverSettingsDto.getVisualizationUrl();

            // Returning null marks the input as valid, and DialogWrapper then proceeds to
            // doOKAction.
            return null;
        } catch (JsonProcessingException e) {
            return new ValidationInfo("token invalid " + response.body());
        }
    }

    /**
     * Returning false means doValidate and its network requests run only when OK is clicked, not
     * after every keystroke.
     */
    protected boolean continuousValidation() {
        return false;
    }

    @Override
    public void doCancelAction() {
        // Cancel marks the login as canceled and the window as closed before the superclass closes
        // the dialog.
        ZalviVoMetrics.setIsLoginPageCanceled(true);
        ZalviVoMetrics.setIsSettingsWindowOpen(false);
        super.doCancelAction();
    }

    @Override
    public void doOKAction() {
        // OK clears only the open flag and leaves the canceled flag unchanged.
        ZalviVoMetrics.setIsSettingsWindowOpen(false);
        super.doOKAction();
    }

    /**
     * Show information dialog with gradations of statuses
     */
    void showInformationDialog() {
        final InformationDialog successDialog = new InformationDialog();
        successDialog.setTitle("Information about project statuses");
        successDialog.setMessageType(1);

        final JPanel outerPanel = new JPanel(new BorderLayout());
        // getTitlePanel builds a new panel on each call, so this dialog gets its own copy instead
        // of taking titlePanel, which is already inside mainPanel.
        outerPanel.add(getTitlePanel(), BorderLayout.NORTH);
        // The panel contents depend on isGitEnabled from the last successful validation.
        outerPanel.add(InformationDialog.getInformationPanel(isGitEnabled), BorderLayout.CENTER);
        final JPanel eastPanel = new JPanel();
        // The empty east panel is 50 px wide and acts as a right margin.
        eastPanel.setPreferredSize(new Dimension(50, 0));
        outerPanel.add(eastPanel, BorderLayout.EAST);

        successDialog.addComponent(outerPanel);
        successDialog.show();
    }

    public static final String SETTINGS_FILE = "settings";

    /**
     * These string forms of booleans are written as values into the settings map, as LoginPage
     * does for the status bar and debug entries.
     */
    public static final String FALSE_VALUE = "false";

    public static final String TRUE_VALUE = "true";


}
