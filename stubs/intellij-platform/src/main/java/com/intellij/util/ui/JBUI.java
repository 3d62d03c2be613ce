// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.util.ui;

import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import java.awt.*;

/** Plain Swing insets, borders, fonts and colours. */
public final class JBUI {
    private JBUI() {}

    /**
     * Values are used as given here, unlike the IntelliJ Platform, whose JBUI insets and empty
     * borders scale them by the IDE's UI scale factor.
     */
    public static Insets insets(int topBottom, int leftRight) {
        return new Insets(topBottom, leftRight, topBottom, leftRight);
    }

    private static JBFont lafFont(String key) {
        Font font = UIManager.getFont(key);
        return new JBFont(font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12));
    }

    private static Color lafColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    public static final class Borders {
        private Borders() {}

        public static EmptyBorder empty() { return new EmptyBorder(0, 0, 0, 0); }

        public static EmptyBorder empty(int topBottom, int leftRight) {
            return new EmptyBorder(topBottom, leftRight, topBottom, leftRight);
        }

        public static EmptyBorder empty(int top, int left, int bottom, int right) {
            return new EmptyBorder(top, left, bottom, right);
        }

        public static EmptyBorder emptyTop(int offset) { return new EmptyBorder(offset, 0, 0, 0); }
        public static EmptyBorder emptyRight(int offset) { return new EmptyBorder(0, 0, 0, offset); }
    }

    public static final class Fonts {
        private Fonts() {}

        public static JBFont label() { return lafFont("Label.font"); }
    }

    public static final class CurrentTheme {
        private CurrentTheme() {}

        public static final class StatusBar {
            public static final Color BACKGROUND = lafColor("Panel.background", new Color(0xF2F2F2));

            private StatusBar() {}

            public static JBFont font() { return new JBFont(lafFont("Label.font").deriveFont(11f)); }

            public static final class Widget {
                public static final Color HOVER_BACKGROUND = BACKGROUND.darker();

                private Widget() {}
            }
        }
    }
}
