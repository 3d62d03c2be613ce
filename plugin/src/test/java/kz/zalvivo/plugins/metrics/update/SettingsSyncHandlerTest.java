/*
 * Checks that fetching today's user data picks up changed server settings. The first fetch records
 * the current settings and the server config is then edited. The second fetch must copy the new
 * visualization URL into both the registry and the persisted storage.
 */
package kz.zalvivo.plugins.metrics.update;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SettingsSyncHandlerTest {

    @Test
    void aChangedSettingsHashUpdatesTheStoredServerSettings() throws Exception {
        TestIde.removeAllServers();
        ApiClient.fetchTodayUsersData(TestIde.login(TestIde.URL));
        TestIde.editServerConfig(config -> config.getAsJsonObject("settings").addProperty("visualizationUrl", "http://127.0.0.1/new-dashboard"));
        try {
            ApiClient.fetchTodayUsersData(ServerRegistry.getServer("127.0.0.1"));
            assertEquals("http://127.0.0.1/new-dashboard", ServerRegistry.getServer("127.0.0.1").getVisualizationUrl());
            assertEquals("http://127.0.0.1/new-dashboard", ZalviVoMetricsStorage.getInstance().getServer("127.0.0.1").getVisualizationUrl());
        } finally {
            // The shared server config is restored so later tests see the original URL.
            TestIde.editServerConfig(config -> config.getAsJsonObject("settings").addProperty("visualizationUrl", "http://127.0.0.1/dashboard"));
        }
    }
}
