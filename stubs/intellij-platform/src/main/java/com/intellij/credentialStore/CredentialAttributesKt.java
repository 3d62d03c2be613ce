// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.credentialStore;

public final class CredentialAttributesKt {
    private CredentialAttributesKt() {}

    public static String generateServiceName(String subsystem, String key) {
        return "IntelliJ Platform " + subsystem + " \u2014 " + key;
    }
}
