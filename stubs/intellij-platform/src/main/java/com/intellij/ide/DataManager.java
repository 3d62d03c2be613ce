// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Window;

/**
 * A component's data is the client property named by the data id (e.g. "project") on it or on
 * the nearest parent (then owner window) that has one; the stand-in IDE's frame and dialogs set
 * the project there.
 */
public final class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    private DataManager() {}

    public static DataManager getInstance() { return INSTANCE; }

    public DataContext getDataContext(Component component) {
        return dataId -> {
            for (Component c = component; c != null; c = c instanceof Window w ? w.getOwner() : c.getParent()) {
                Object value = c instanceof JComponent jc ? jc.getClientProperty(dataId) : null;
                if (value == null && c instanceof javax.swing.RootPaneContainer container) {
                    value = container.getRootPane().getClientProperty(dataId);
                }
                if (value != null) {
                    return value;
                }
            }
            return null;
        };
    }
}
