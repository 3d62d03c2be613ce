/*
 * Keeps per-server login settings in application-level state the IDE persists, and stores the
 * matching credentials separately in the IDE PasswordSafe. The settings map is keyed by server
 * name, and removeServer clears both the map entry and the PasswordSafe entry. Credentials are
 * looked up by the host taken from a server URL, but removed by the name given to removeServer.
 * They match only when that name equals the extracted host.
 */
package kz.zalvivo.plugins.metrics.storage;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.HashMap;
import java.util.Map;

import kz.zalvivo.plugins.metrics.configs.LoginPasswordSettingsConfig;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
@State(
        name = "ZalviVoMetricsStorage",
        storages = @Storage("ZalviVoMetricsStorage.xml")
)
public final class ZalviVoMetricsStorage implements PersistentStateComponent<ZalviVoMetricsStorage.ServersState> {

    public static class ServersState {
        public Map<String, LoginPasswordSettingsConfig> servers = new HashMap<>();
    }

    private ServersState state = new ServersState();

    @Override
    public @Nullable ServersState getState() {
        return state;
    }

    @Override
    public void loadState(@NotNull ServersState state) {
        this.state = state;
    }

    public static ZalviVoMetricsStorage getInstance() {
        return ApplicationManager.getApplication().getService(ZalviVoMetricsStorage.class);
    }

    public void addServer(String name, LoginPasswordSettingsConfig config) {
        getServers().put(name, config);
    }

    public LoginPasswordSettingsConfig getServer(String name) {
        // Returns null both for an unknown name and when no state is present.
        return state == null ? null : state.servers.get(name);
    }

    public void removeServer(String name) {
        getServers().remove(name);
        removeCredentials(name);
    }

    /**
     * Returns the live map, so callers that put or remove entries change the persisted state
     * directly.
     */
    public Map<String, LoginPasswordSettingsConfig> getServers() {
        return state.servers;
    }

    public static Credentials loadCredentials(String serverUrl) {
        PasswordSafe passwordSafe = PasswordSafe.getInstance();
        // The key is the host taken from the URL, not the full URL.
        return passwordSafe.get(createCredentialAttributes(ServerConfig.extractHost(serverUrl)));
    }

    private void removeCredentials(String serverName) {
        PasswordSafe passwordSafe = PasswordSafe.getInstance();
        // Setting null credentials deletes the PasswordSafe entry for this name.
        passwordSafe.set(createCredentialAttributes(serverName), null);
    }

    /**
     * "ZalviVoMetrics" is combined with the server name, so each server gets its own PasswordSafe
     * entry.
     */
    public static CredentialAttributes createCredentialAttributes(String serverName) {
        return new CredentialAttributes(CredentialAttributesKt.generateServiceName("ZalviVoMetrics", serverName));
    }

}
