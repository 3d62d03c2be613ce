/*
 * Shows a small modal IDE dialog announcing a newer plugin build, with a logo matched to the
 * theme, a bold message and an Install button. Pressing Install asks the API client to fetch the
 * plugin from the stored download URL, then closes the dialog with the OK code. The standard
 * dialog buttons are suppressed, so Install is the only action inside the content.
 */
package kz.zalvivo.plugins.metrics.ui_dialogs;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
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

    public NewVersionDialog(String downloadUrl) {
        // init builds the window through createCenterPanel, so it runs after downloadUrl and the
        // title are set. pack then sizes the window to the panel's preferred size.
        super(true);
        this.downloadUrl = downloadUrl;
        setTitle("New version available");
        setResizable(false);
        init();
        pack();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        Color background = JBColor.PanelBackground;
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(JBUI.Borders.empty()); // Remove borders
        panel.setBackground(background);
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setOpaque(false); // Make content panel transparent to show parent's background

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // A fixed column with a RELATIVE row places each added component below the previous one,
        // giving logo, then text, then button from top to bottom.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = JBUI.insets(10, 0);

        JLabel logoLabel = new JLabel();
        // Picks the logo variant that matches the current bright or dark IDE theme.
        String theme = JBColor.isBright() ? "light" : "dark";
        logoLabel.setIcon(IconLoader.getIcon("images/icons/logo-" + theme + "-theme-small.png", NewVersionDialog.class));
        contentPanel.add(logoLabel, gbc);

        JLabel descriptionLabel = new JLabel("New version of Acme Metrics plugin is available");
        descriptionLabel.setFont(JBUI.Fonts.label().asBold());
        descriptionLabel.setForeground(JBColor.foreground());
        contentPanel.add(descriptionLabel, gbc);

        JButton installButton = new JButton("Install");
        // Clearing the preferred size lets the look and feel size the button from its text. The
        // client property asks the IDE look and feel to paint it as the default button.
        installButton.setPreferredSize(null);
        installButton.setDefaultCapable(true);
        installButton.putClientProperty("JButton.buttonType", "default");
        installButton.addActionListener(e -> {
            // The dialog closes with OK only after this call returns.
            ApiClient.getLatestPluginFromMetricsServer(this.downloadUrl);
            close(OK_EXIT_CODE);
        });
        contentPanel.add(installButton, gbc);
        panel.add(contentPanel, BorderLayout.CENTER);

        panel.setMinimumSize(new Dimension(320, 200));
        panel.setMaximumSize(new Dimension(320, 200));

        return panel;
    }

    @Override
    protected Action @NotNull [] createActions() {
        // Returning an empty array removes the default OK and Cancel buttons.
        return new Action[0];
    }
}
