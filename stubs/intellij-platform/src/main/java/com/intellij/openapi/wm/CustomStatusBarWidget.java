// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

/** A status bar widget that shows its own component. */
public interface CustomStatusBarWidget extends StatusBarWidget {
    JComponent getComponent();
}
