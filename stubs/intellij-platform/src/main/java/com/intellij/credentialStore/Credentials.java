// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.credentialStore;

public final class Credentials {
    private final String userName;
    private final String password;

    public Credentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() { return userName; }
    public String getPasswordAsString() { return password; }
}
