// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.*;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A project's status bar: a panel showing the component of each {@link CustomStatusBarWidget},
 * keyed by widget {@code ID()}. The widget map changes at once; the Swing components on the EDT.
 */
public final class StatusBar extends JPanel {
    private final Map<String, StatusBarWidget> widgets = new LinkedHashMap<>();

    StatusBar() {
        super(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
    }

    public synchronized StatusBarWidget getWidget(String id) { return widgets.get(id); }

    /** Adds the widget (a widget with the same id is replaced). */
    public void addWidget(StatusBarWidget widget) {
        StatusBarWidget old;
        synchronized (this) {
            old = widgets.put(widget.ID(), widget);
        }
        release(old);
        showComponent(widget, true);
    }

    public void removeWidget(String id) {
        StatusBarWidget old;
        synchronized (this) {
            old = widgets.remove(id);
        }
        release(old);
    }

    private void release(StatusBarWidget widget) {
        showComponent(widget, false);
        if (widget instanceof Disposable disposable) {
            Disposer.dispose(disposable);
        }
    }

    private void showComponent(StatusBarWidget widget, boolean show) {
        if (!(widget instanceof CustomStatusBarWidget custom)) {
            return;
        }
        // The widget's component is created at once, as the IDE does when it adds a widget.
        JComponent component = custom.getComponent();
        Runnable update = () -> {
            if (component != null) {
                if (show) {
                    add(component);
                } else {
                    remove(component);
                }
                revalidate();
                repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }
}
