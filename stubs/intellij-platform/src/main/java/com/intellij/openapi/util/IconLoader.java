// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

public final class IconLoader {
    private IconLoader() {}

    /** A PNG/GIF resource of the class's loader; a blank 16x16 icon for SVG or a missing resource. */
    public static Icon getIcon(String path, Class<?> aClass) {
        String resource = path.startsWith("/") ? path.substring(1) : path;
        if (!resource.endsWith(".svg")) {
            URL url = aClass.getClassLoader().getResource(resource);
            if (url != null) {
                return new ImageIcon(url);
            }
        }
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {}

            @Override
            public int getIconWidth() { return 16; }

            @Override
            public int getIconHeight() { return 16; }
        };
    }
}
