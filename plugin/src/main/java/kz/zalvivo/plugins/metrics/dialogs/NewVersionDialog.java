/*
 * Modal dialog that tells the user a newer plugin build exists and offers a single Install button.
 * The constructor stores the download URL, and init() makes DialogWrapper call createCenterPanel
 * and createActions. Clicking Install hands the stored URL to ApiClient and then closes the dialog
 * with the OK exit code. The standard bottom button row is suppressed, so Install is the only
 * action inside the dialog.
 */
package kz.zalvivo.plugins.metrics.dialogs;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.clients.ApiClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewVersionDialog extends DialogWrapper {
    private final String downloadUrl;

    public NewVersionDialog(String url) {
        super(true);
        this.downloadUrl = url;
        setTitle("New version available");
        setResizable(false);
        // init() builds the content through createCenterPanel, so pack() has to follow it to size
        // the window to that content.
        init();
        pack();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(JBUI.Borders.empty());
        mainPanel.setBackground(JBColor.PanelBackground);

        JPanel windowPanel = new JPanel(new GridBagLayout());
        windowPanel.setOpaque(false);

        GridBagConstraints gbcWindow = new GridBagConstraints();
        gbcWindow.gridx = 0;
        gbcWindow.gridy = GridBagConstraints.RELATIVE;
        gbcWindow.fill = GridBagConstraints.NONE;
        gbcWindow.anchor = GridBagConstraints.CENTER;
        gbcWindow.insets = JBUI.insets(10, 0);

        JLabel logoLabel = new JLabel();
        // The logo follows the current theme: a bright theme loads the light-theme image and a
        // dark one the dark-theme image, resolved relative to this class.
        String iconPath = "images/icons/logo-" + (JBColor.isBright() ? "light" : "dark") + "-theme-small.png";
        logoLabel.setIcon(IconLoader.getIcon(iconPath, NewVersionDialog.class));
        windowPanel.add(logoLabel, gbcWindow);

        JLabel messageLabel = new JLabel("New version of ZalviVo Metrics plugin is available");
        messageLabel.setFont(JBUI.Fonts.label().asBold());
        messageLabel.setForeground(JBColor.foreground());
        windowPanel.add(messageLabel, gbcWindow);

        JButton okButton = new JButton("Install");
        okButton.setPreferredSize(null);
        okButton.setDefaultCapable(true);
        okButton.putClientProperty("JButton.buttonType", "default");
        okButton.addActionListener(
                e -> {
                    // The URL is read when the button is clicked, not when the panel is built, and
                    // the dialog closes only after this call returns.
                    ApiClient.getLatestPluginFromMetricsServer(downloadUrl);
                    close(OK_EXIT_CODE);
                });
        windowPanel.add(okButton, gbcWindow);

        mainPanel.add(windowPanel, BorderLayout.CENTER);

        mainPanel.setMinimumSize(new Dimension(320, 200));
        mainPanel.setMaximumSize(new Dimension(320, 200));

        return mainPanel;
    }


    @Override
    protected Action @NotNull [] createActions() {
        // An empty array removes the standard OK and Cancel buttons.
        return new Action[0];
    }
}
