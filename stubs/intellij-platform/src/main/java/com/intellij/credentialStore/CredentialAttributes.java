// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.credentialStore;

public final class CredentialAttributes {
    private final String serviceName;

    public CredentialAttributes(String serviceName) { this.serviceName = serviceName; }
    public String getServiceName() { return serviceName; }
}
