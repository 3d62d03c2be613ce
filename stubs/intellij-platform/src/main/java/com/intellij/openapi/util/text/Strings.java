// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.util.text;

import java.util.Collection;

public final class Strings {
    private Strings() {}

    public static String join(Collection<String> strings, String separator) { return String.join(separator, strings); }
}
