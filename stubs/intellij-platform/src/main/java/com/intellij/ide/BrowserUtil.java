// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

public final class BrowserUtil {
    private BrowserUtil() {}

    /** Opens the URL with the desktop's browser when there is one, else logs it. */
    public static void browse(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception e) {
            System.err.println("[stand-in] cannot open a browser: " + e);
        }
        System.err.println("[stand-in] browse: " + url);
    }
}
