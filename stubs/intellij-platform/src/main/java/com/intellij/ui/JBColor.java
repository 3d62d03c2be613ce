// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.ui;

import javax.swing.UIManager;
import java.awt.Color;

/** Colours of the current Swing look and feel. */
public class JBColor extends Color {
    public static final JBColor PanelBackground = new JBColor(lafColor("Panel.background", new Color(0xF2F2F2)));

    private JBColor(Color color) { super(color.getRGB(), true); }

    /** True unless the look and feel has a dark panel background. */
    public static boolean isBright() {
        Color c = lafColor("Panel.background", Color.WHITE);
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() >= 128;
    }

    public static Color foreground() { return new JBColor(lafColor("Label.foreground", Color.BLACK)); }

    private static Color lafColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }
}
