/*
 * Collects settings for a modal option dialog through setters, then shows them in one blocking
 * JOptionPane call. The constructor seeds defaults, so show() works without any setter call.
 * Components added with addComponent are passed as the message array, so JOptionPane stacks them
 * vertically in the order they were added. A separate static helper builds the status-icon legend
 * panel that the settings dialogs show after saving.
 */
package kz.zalvivo.plugins.metrics.ui_dialogs;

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

public class MessageDialogBuilder {
    /**
     * Kept in insertion order; show passes them as the message array, so earlier components appear
     * above later ones.
     */
    private final List<JComponent> components = new ArrayList<>();
    private String title;
    private int messageType;
    private JRootPane rootPane;
    private String[] options;
    private int initialOptionIndex;

    /**
     * Defaults are a plain message, no parent (null lets JOptionPane use its default frame) and a
     * single OK option preselected at index 0.
     */
    public MessageDialogBuilder() {
        setTitle("Custom dialog");
        setMessageType(JOptionPane.PLAIN_MESSAGE);
        setRootPane(null);
        setOptions(new String[]{"OK"});
        setInitialOptionIndex(0);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void addComponent(JComponent component) {
        components.add(component);
    }

    public void setRootPane(JRootPane rootPane) {
        this.rootPane = rootPane;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public void setInitialOptionIndex(int initialOptionIndex) {
        this.initialOptionIndex = initialOptionIndex;
    }

    public void show() {
        // When options is non-null, the buttons are exactly the entries of that array. An empty
        // array passes null as the initial value instead of reading element 0; otherwise
        // initialOptionIndex must lie inside the array. The chosen index that showOptionDialog
        // returns is discarded.
        JOptionPane.showOptionDialog(rootPane, components.toArray(), title, JOptionPane.OK_CANCEL_OPTION, messageType, null, options, options.length != 0 ? options[initialOptionIndex] : null);
    }

    /**
     * Returns a one-column grid with one row per status: active project, then the not-in-company
     * row (only when gitEnabled), then server issues, then loading. With gitEnabled false the grid
     * has three rows; otherwise it has four.
     */
    public static JPanel createLegendPanel(boolean gitEnabled) {
        JPanel legendPanel = new JPanel(new GridLayout(0, 1));
        // This one font is shared by every description label; the icon labels keep their own size.
        Font font = new Font("Inner", Font.PLAIN, 14);
        JPanel activeProjectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel activeProjectIcon = new JLabel(ZalviVoStatusBarFactory.ACTIVE_PROJECT_ICON);
        JLabel activeProjectLabel = new JLabel("- project collecting metrics.");
        activeProjectLabel.setFont(font);
        activeProjectPanel.add(activeProjectIcon);
        activeProjectPanel.add(activeProjectLabel);
        legendPanel.add(activeProjectPanel);
        if (gitEnabled) {
            JPanel inactiveProjectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JLabel inactiveProjectIcon = new JLabel(ZalviVoStatusBarFactory.INACTIVE_PROJECT_ICON);
            JLabel inactiveProjectLabel = new JLabel("- project does not belong to the company.");
            inactiveProjectLabel.setFont(font);
            inactiveProjectPanel.add(inactiveProjectIcon);
            inactiveProjectPanel.add(inactiveProjectLabel);
            legendPanel.add(inactiveProjectPanel);
        }
        JPanel serverInactivePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel serverInactiveIcon = new JLabel(ZalviVoStatusBarFactory.SERVER_INACTIVE_ICON);
        JLabel serverInactiveLabel = new JLabel("- server or internet issues.");
        serverInactiveLabel.setFont(font);
        serverInactivePanel.add(serverInactiveIcon);
        serverInactivePanel.add(serverInactiveLabel);
        legendPanel.add(serverInactivePanel);
        JPanel indexingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel indexingIcon = new JLabel(ZalviVoStatusBarFactory.INDEXING_ICON);
        JLabel indexingLabel = new JLabel("- loading/uploading.");
        indexingLabel.setFont(font);
        indexingPanel.add(indexingIcon);
        indexingPanel.add(indexingLabel);
        legendPanel.add(indexingPanel);
        return legendPanel;
    }
}
