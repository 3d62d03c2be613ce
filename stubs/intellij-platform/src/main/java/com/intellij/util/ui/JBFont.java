// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.util.ui;

import java.awt.Font;

public class JBFont extends Font {
    JBFont(Font font) { super(font); }
    public JBFont asBold() { return new JBFont(deriveFont(Font.BOLD)); }
}
