/*
 * Keeps locally stored server settings in step with the server by watching a settings-hash header
 * on HTTP responses. When the header is present and differs from the label registered for the
 * response's host, it fetches fresh settings with the stored token, merges them with local values,
 * re-registers the server with the new hash and refreshes today's stats. A missing header or an
 * equal hash does nothing.
 */
package kz.zalvivo.plugins.metrics.update;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Optional;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.LoginPasswordSettingsConfig;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.ServerSettingsDto;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;

public final class SettingsSyncHandler {

    public static void checkSettingsHash(HttpResponse<?> response) {
        String baseUrl = getBaseUrl(response);
        String serverKey = ServerConfig.extractHost(baseUrl);

        getSettingsHash(response)
                .filter(hash -> !hash.equals(ServerRegistry.getServerLabel(serverKey)))
                .ifPresent(hash -> updateSettings(serverKey, baseUrl, hash));
    }

    private static Optional<String> getSettingsHash(HttpResponse<?> response) {
        return response.headers().firstValue("Plugin-Settings-Hash");
    }

    private static String getBaseUrl(HttpResponse<?> response) {
        URI uri = response.uri();
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    private static void updateSettings(String serverKey, String baseUrl, String newHash) {
        ServerConfig server = ServerRegistry.getServer(serverKey);
        ServerSettingsDto serverSettings = ApiClient.getServerSettings(baseUrl, server.getToken());

        // Zone id, visualization URL and git flag come from the server, all other values from the
        // local config, and this constructor also rewrites the password-safe credentials.
        var config = new LoginPasswordSettingsConfig(
                server.getUrl(),
                server.getEmail(),
                server.getToken(),
                server.getTimezone(),
                serverSettings.getServerZoneId(),
                serverSettings.getVisualizationUrl(),
                server.isStatusBarEnabled(),
                serverSettings.getGitEnabled(),
                server.isDebug(),
                server.getCompanyLogin()
        );

        ServerRegistry.addServer(serverKey, config, newHash);
        ZalviVoMetrics.fetchTodayStats();

        ZalviVoMetrics.log.info("Updated plugin settings for server: {}", serverKey);
    }
}
