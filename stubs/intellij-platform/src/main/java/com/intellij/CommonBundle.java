// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class CommonBundle {
    private CommonBundle() {}

    /** The bundle's text for the key, formatted with MessageFormat when there are parameters; "!key!" when missing. */
    public static String message(ResourceBundle bundle, String key, Object... params) {
        String value;
        try {
            value = bundle.getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
        return params.length > 0 ? MessageFormat.format(value, params) : value;
    }
}
