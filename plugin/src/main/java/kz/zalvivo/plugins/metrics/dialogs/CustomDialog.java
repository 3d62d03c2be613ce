/*
 * Collects the settings for a Swing option dialog through setters and shows it with
 * JOptionPane.showOptionDialog. It also builds a status legend panel of icon-and-text rows. The
 * constructor gives every setting a default (plain message, one "OK" button preselected, no
 * parent), so show() works right away. Setters may be called in any order before show(). The
 * static legend builder uses no instance state.
 */
package kz.zalvivo.plugins.metrics.dialogs;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import kz.zalvivo.plugins.metrics.widgets.ZalviVoStatusBarFactory;

/**
 * CustomDialog is a utility class for creating and managing custom dialog windows
 * with configurable title, message type, buttons, and components.
 *
 * <p>This class also provides a static utility method for creating a legend
 * with project-related status icons and descriptions.
 */
public class CustomDialog {

    /**
     * Passed to JOptionPane as an Object[] message, so each component becomes its own vertically
     * stacked entry, in the order added.
     */
    private final List<JComponent> components;
    private String title;
    private int messageType;
    private JRootPane rootPane;
    private String[] options;
    private int defaultOption;

    public CustomDialog() {
        components = new ArrayList<>();
        setTitle("Custom dialog");
        setMessageType(JOptionPane.PLAIN_MESSAGE);
        // A null parent makes JOptionPane place the dialog against its default frame.
        setRootPane(null);
        setOptions(new String[]{"OK"});
        setDefaultOption(0);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void addComponent(JComponent component) {
        this.components.add(component);
    }

    public void setRootPane(JRootPane rootPane) {
        this.rootPane = rootPane;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public void setDefaultOption(int defaultOption) {
        this.defaultOption = defaultOption;
    }

    /**
     * Blocks until the dialog closes and discards the index JOptionPane returns, so callers cannot
     * learn which button was pressed. options must not be null, and when it is non-empty
     * defaultOption must index into it or the array access fails. An empty array leaves no initial
     * selection.
     */
    public void show() {
        String defaultSelectedOption = null;
        if (options.length != 0) {
            defaultSelectedOption = options[defaultOption];
        }
        // With a non-null options array, the buttons are labelled from it rather than from
        // OK_CANCEL_OPTION.
        JOptionPane.showOptionDialog(
                rootPane,
                components.toArray(),
                title,
                JOptionPane.OK_CANCEL_OPTION,
                messageType,
                null,
                options,
                defaultSelectedOption
        );
    }

    /**
     * Stacks one row per status in a single-column grid, each row a left-aligned icon followed by
     * a 14-point label. The result has three rows, or four when isGitEnabled adds the row for
     * projects outside the company as the second row.
     */
    public static JPanel createLegendPanel(boolean isGitEnabled) {
        JPanel legendPanel = new JPanel(new GridLayout(0, 1));
        JPanel statusPanel;

        Font font = new Font("Inner", Font.PLAIN, 14);
        statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel activeProjectIcon = new JLabel(ZalviVoStatusBarFactory.ACTIVE_PROJECT_ICON);
        JLabel activeProjectLabel = new JLabel("- project collecting metrics.");
        activeProjectLabel.setFont(font);
        statusPanel.add(activeProjectIcon);
        statusPanel.add(activeProjectLabel);
        legendPanel.add(statusPanel);

        if (isGitEnabled) {
            statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JLabel inactiveProjectIcon = new JLabel(ZalviVoStatusBarFactory.INACTIVE_PROJECT_ICON);
            JLabel inactiveProjectLabel = new JLabel("- project does not belong to the company.");
            inactiveProjectLabel.setFont(font);
            statusPanel.add(inactiveProjectIcon);
            statusPanel.add(inactiveProjectLabel);
            legendPanel.add(statusPanel);
        }

        statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel serverInactiveIcon = new JLabel(ZalviVoStatusBarFactory.SERVER_INACTIVE_ICON);
        JLabel serverInactiveLabel = new JLabel("- server or internet issues.");
        serverInactiveLabel.setFont(font);
        statusPanel.add(serverInactiveIcon);
        statusPanel.add(serverInactiveLabel);
        legendPanel.add(statusPanel);

        statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel indexingIcon = new JLabel(ZalviVoStatusBarFactory.INDEXING_ICON);
        JLabel indexingLabel = new JLabel("- loading/uploading.");
        indexingLabel.setFont(font);
        statusPanel.add(indexingIcon);
        statusPanel.add(indexingLabel);
        legendPanel.add(statusPanel);

        return legendPanel;
    }
}
