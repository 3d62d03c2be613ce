/*
 * Shows a fixed-size update prompt with the plugin logo, a bold headline and one Install button.
 * Clicking Install passes the URL given to the constructor to
 * ApiClient.getLatestPluginFromMetricsServer and then closes the dialog with the OK code.
 * createActions returns no actions, so the usual OK/Cancel row is never built, and the dialog's
 * own close control is the only other way out.
 */
package kz.zalvivo.plugins.metrics.ui_dialogs;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.clients.ApiClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdatePluginDialog extends DialogWrapper {

    private final String url;

    public UpdatePluginDialog(String url) {
        super(true);
        this.url = url;
        setTitle("New version available");
        setResizable(false);
        init();
        pack();
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(JBUI.Borders.empty());

        mainPanel.setBackground(JBColor.PanelBackground);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setOpaque(false);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // RELATIVE with a fixed gridx of 0 stacks each added component below the previous one, so
        // the icon, title and button form a single centered column.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        // Each row gets 10 units of space above and below and none at the sides.
        gbc.insets = JBUI.insets(10, 0);

        JLabel iconLabel = new JLabel();
        // The logo variant follows the current theme: a bright theme loads
        // "images/icons/logo-light-theme-small.png" and any other theme loads the dark one,
        // resolved against this class's resources.
        Icon icon = IconLoader.getIcon("images/icons/logo-" + (JBColor.isBright() ? "light" : "dark") + "-theme-small.png", UpdatePluginDialog.class);
        iconLabel.setIcon(icon);
        contentPanel.add(iconLabel, gbc);

        JLabel titleLabel = new JLabel("New version of ZalviVo Metrics plugin is available");
        titleLabel.setFont(JBUI.Fonts.label().asBold());
        titleLabel.setForeground(JBColor.foreground());
        contentPanel.add(titleLabel, gbc);


        JButton installButton = new JButton("Install");
        installButton.setPreferredSize(null);
        installButton.setDefaultCapable(true);
        installButton.putClientProperty("JButton.buttonType", "default");
        installButton.addActionListener(e -> {
            // The call runs on the click's thread and finishes before close, so the dialog stays
            // open until it returns.
            ApiClient.getLatestPluginFromMetricsServer(url);
            close(OK_EXIT_CODE);
        });

        contentPanel.add(installButton, gbc);

        mainPanel.add(contentPanel, BorderLayout.CENTER);

        // Minimum and maximum are pinned to the same 320 by 200, while the preferred size is still
        // left to the layout.
        Dimension size = new Dimension(320, 200);
        mainPanel.setMinimumSize(size);
        mainPanel.setMaximumSize(size);

        return mainPanel;
    }

    @Override
    protected Action @NotNull [] createActions() {
        return new Action[0];
    }
}
