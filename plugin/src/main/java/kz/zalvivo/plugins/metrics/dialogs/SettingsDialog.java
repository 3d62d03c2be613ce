/*
 * Builds an IDE login dialog: a header with a theme-dependent logo and a title, above a one-column
 * form for server URL, login, password and timezone, plus two link labels. Pressing OK runs
 * doValidate, which requests a token from the server. On success it fetches server settings and
 * keeps the token, timezone, git flag, server zone and visualization URL in protected fields; on
 * failure it returns a message that keeps the dialog open. A global settings-window-open flag is
 * raised in the constructor and lowered on OK or Cancel. showStatusLegend reuses the header in a
 * separate legend dialog built with CustomDialog.
 */
package kz.zalvivo.plugins.metrics.dialogs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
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

public class SettingsDialog extends DialogWrapper {

    protected final JPanel contentPanel;
    protected final JPanel headerPanel;
    protected final JPanel formPanel;

    protected JLabel urlLabel;
    protected JTextField urlField;
    protected JLabel loginLabel;
    protected JTextField loginField;
    protected JLabel passwordLabel;
    protected JPasswordField passwordField;
    protected JTextField extraField;
    protected JLabel extraLabel;
    protected JLabel timezoneLabel;
    protected JComboBox<String> timezoneBox;

    /**
     * Filled by doValidate. timezone is set on every attempt, even a failed one. The others change
     * only once the token response parses, and until then keep their defaults (null, false).
     */
    protected String token;
    protected String timezone;
    protected boolean gitEnabled;
    protected String serverZoneId;
    protected String visualizationUrl;

    protected SettingsDialog(@Nullable Project project) {
        super(project, true);

        // Инициализация основной панели
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setMaximumSize(new Dimension(700, 400));

        // Инициализация заголовка и формы
        headerPanel = createHeaderPanel();
        // The listener is created first so that all three text fields share the one instance.
        formPanel = createFormPanel(createValidationListener());

        // Добавление компонентов на основную панель
        contentPanel.add(headerPanel, BorderLayout.NORTH);
        contentPanel.add(formPanel, BorderLayout.CENTER);

        // Raised when the dialog is constructed; doOKAction and doCancelAction lower it again.
        ZalviVoMetrics.setIsSettingsWindowOpen(true);
    }

    /**
     * Uses one column with as many rows as are added, so each label and its field take consecutive
     * equal-height rows. The empty border insets the whole form by 5 at top and bottom and 150 at
     * left and right, scaled by JBUI.
     */
    private JPanel createFormPanel(DocumentListener validationListener) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.setBorder(JBUI.Borders.empty(5, 150));

        urlLabel = new JLabel("Server URL");
        urlField = new JTextField();
        urlField.getDocument().addDocumentListener(validationListener);
        panel.add(urlLabel);
        panel.add(urlField);

        loginLabel = new JLabel("Login");
        loginField = new JTextField();
        loginField.getDocument().addDocumentListener(validationListener);
        loginLabel.setBorder(JBUI.Borders.emptyTop(5));

        panel.add(loginLabel);
        panel.add(loginField);

        passwordLabel = new JLabel("Password");
        passwordField = new JPasswordField();
        passwordField.getDocument().addDocumentListener(validationListener);
        passwordLabel.setBorder(JBUI.Borders.emptyTop(5));
        panel.add(passwordLabel);
        panel.add(passwordField);

        timezoneLabel = new JLabel("Timezone");
        timezoneLabel.setBorder(JBUI.Borders.emptyTop(5));
        // Lists every time zone ID the JVM knows and preselects the JVM default, so the machine's
        // zone is sent unless the user picks another.
        timezoneBox = new JComboBox<>(TimeZone.getAvailableIDs());
        timezoneBox.setSelectedItem(TimeZone.getDefault().getID());
        panel.add(timezoneLabel);
        panel.add(timezoneBox);
        int margin = 8;

        JLabel supportLabel = new JLabel("<html><a href=''>Report a Bug or Suggestion</a></html>");
        JLabel companyWebSite = new JLabel("<html><a href=''>About our company</a></html>");
        String companyUrl = "https://company.example";
        String supportUrl = "https://support.example";
        makeLink(companyWebSite, companyUrl, margin);
        makeLink(supportLabel, supportUrl, margin);

        panel.add(companyWebSite);
        panel.add(supportLabel);
        return panel;
    }

    /**
     * Styles the label as a small 11-point hand-cursor link that opens url in the default browser
     * on click. Any failure, such as a malformed URI or a platform without browse support, is
     * printed and otherwise ignored.
     */
    private void makeLink(JLabel label, String url, int margin) {
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.setFont(label.getFont().deriveFont(11f));
        label.setBorder(JBUI.Borders.empty(margin, 5, 2, 5));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * When the logo cannot be read, a label holding the exception message takes its place, so the
     * title still shows. Otherwise the image is scaled to 28 by 36 pixels. Try-with-resources
     * closes the stream either way.
     */
    protected JPanel createHeaderPanel() {
        JPanel headerPanel = new JPanel();

        JLabel logoLabel;
        JLabel titleLabel;

        try (InputStream logoStream = openLogoStream()) {
            BufferedImage originalImage = ImageIO.read(logoStream);
            int logoWidth = 28;
            int logoHeight = 36;

            Image scaledImage = originalImage.getScaledInstance(logoWidth, logoHeight, Image.SCALE_SMOOTH);
            ImageIcon logoIcon = new ImageIcon(scaledImage);
            logoLabel = new JLabel(logoIcon);
        } catch (IOException e) {
            logoLabel = new JLabel(e.getMessage());
        }

        titleLabel = new JLabel("Acme Tracker");
        titleLabel.setFont(new Font("Arial", Font.BOLD, 16));

        logoLabel.setBorder(JBUI.Borders.emptyRight(5));

        headerPanel.add(logoLabel);
        headerPanel.add(titleLabel);
        headerPanel.setBorder(JBUI.Borders.empty(10, 0));
        return headerPanel;
    }

    /**
     * A bright IDE theme loads the light logo resource, any other theme the dark one. A missing
     * resource is raised as an IOException, which createHeaderPanel turns into a text label.
     */
    @NotNull
    private static InputStream openLogoStream() throws IOException {
        InputStream logoStream;
        String theme;
        if (JBColor.isBright()) {
            theme = "light";
        } else {
            theme = "dark";
        }
        logoStream = SettingsDialog.class.getClassLoader().getResourceAsStream("images/icons/logo-" + theme + "-theme.png");

        if (logoStream == null) {
            throw new IOException("Could not find logo-dark-theme.png");
        }
        return logoStream;
    }

    // Слушатель для проверки заполнения полей
    private DocumentListener createValidationListener() {
        // Any edit to a watched field clears the error left by a failed validation and enables OK
        // again. Removals and attribute changes go to the same handler. The timezone box is not
        // watched.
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

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return contentPanel;
    }

    // Валидация полей
    @Override
    @Nullable
    protected ValidationInfo doValidate() {
        // Returning null lets the dialog close; any ValidationInfo keeps it open and shows its
        // text. Login and URL are trimmed, but the password is used exactly as typed.
        String login = loginField.getText().trim();
        String password = new String(passwordField.getPassword());
        String serverUrl = urlField.getText().trim();
        timezone = (String) timezoneBox.getSelectedItem();
        if (timezone == null) {
            timezone = TimeZone.getDefault().getID();
        }
        HttpResponse<String> response = ApiClient.getToken(login, password, serverUrl, timezone);

        if (response == null) {
            return new ValidationInfo("Response from server null.");
        }
        // Only 500 and 502 get their own messages. Any other status goes on to JSON parsing, and a
        // body that is not a token object gives the "token invalid" message with the raw body.
        if (response.statusCode() == 500) {
            return new ValidationInfo("Invalid login or password.");
        } else if (response.statusCode() == 502) {
            return new ValidationInfo("Bad gateway make sure you are wrote correct url or check connection to the internet");
        }
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JwtTokenDto jwtToken = objectMapper.readValue(response.body(), JwtTokenDto.class);
            token = jwtToken.getToken();
            // The server settings are requested with the token just parsed from the response.
            ServerSettingsDto settings = ApiClient.getServerSettings(serverUrl, token);
            gitEnabled = settings.getGitEnabled();
            serverZoneId = settings.getServerZoneId();
            visualizationUrl = settings.getVisualizationUrl();
        } catch (JsonProcessingException e) {
            return new ValidationInfo("token invalid " + response.body());
        }
        return null;
    }

    @Override
    protected boolean continuousValidation() {
        // false stops the dialog from re-running doValidate while the user edits, which would
        // repeat the login request each time.
        return false;
    }

    @Override
    public void doCancelAction() {
        // Marks the login as cancelled as well as lowering the window flag, both before the
        // superclass closes the dialog.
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
     * Shows the legend in a modal JOptionPane under the same header as this dialog. The git row
     * appears only if the last validation reported git enabled, since gitEnabled is false until
     * then. The 50-pixel empty panel on the east side pads the right edge.
     */
    void showStatusLegend() {
        CustomDialog legendDialog = new CustomDialog();
        legendDialog.setTitle("Information about project statuses");
        legendDialog.setMessageType(JOptionPane.INFORMATION_MESSAGE);

        JPanel dialogPanel = new JPanel(new BorderLayout());
        dialogPanel.add(createHeaderPanel(), BorderLayout.NORTH);
        dialogPanel.add(CustomDialog.createLegendPanel(gitEnabled), BorderLayout.CENTER);

        JPanel emptyPanel = new JPanel();
        emptyPanel.setPreferredSize(new Dimension(50, 0));
        dialogPanel.add(emptyPanel, BorderLayout.EAST);

        legendDialog.addComponent(dialogPanel);

        legendDialog.show();
    }
}
