// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.ide.passwordSafe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.standin.ServiceStore;

import java.nio.file.Path;

/** Credentials kept in {@code credentials.json} in the config folder (plain text: this is a stand-in). */
public final class PasswordSafe {
    private static final PasswordSafe INSTANCE = new PasswordSafe();

    private PasswordSafe() {}

    public static PasswordSafe getInstance() { return INSTANCE; }
    private static Path file() { return ServiceStore.configDir().resolve("credentials.json"); }

    public synchronized Credentials get(CredentialAttributes attributes) {
        JsonElement entry = ServiceStore.readJson(file()).get(attributes.getServiceName());
        if (entry == null || !entry.isJsonObject()) {
            return null;
        }
        JsonObject o = entry.getAsJsonObject();
        return new Credentials(text(o, "user"), text(o, "password"));
    }

    /** Stores the credentials; null removes them. */
    public synchronized void set(CredentialAttributes attributes, Credentials credentials) {
        JsonObject all = ServiceStore.readJson(file());
        if (credentials == null) {
            all.remove(attributes.getServiceName());
        } else {
            JsonObject o = new JsonObject();
            o.addProperty("user", credentials.getUserName());
            o.addProperty("password", credentials.getPasswordAsString());
            all.add(attributes.getServiceName(), o);
        }
        ServiceStore.writeJson(file(), all);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
