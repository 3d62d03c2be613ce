/*
 * Declares the contract for a configured metrics server: host-derived identity, credentials and
 * display settings, in-memory heartbeat and datasource-event queues, local file locations and a
 * running flag, plus shared file-name suffixes and settings keys. extractHost derives the host key
 * that names config files and storage entries.
 */
package kz.zalvivo.plugins.metrics.configs;

import java.io.File;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.zalvivo.plugins.metrics.models.Heartbeat;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;

public interface ServerConfig {
    String CONFIG_FILE_SUFFIX = "_zalvivo_metrics.cfg";
    String INTERNAL_CONFIG_FILE_SUFFIX = "_zalvivo_metrics_internal.cfg";
    String QUEUE_FILE_SUFFIX = "_queue.json";
    String SETTINGS_KEY = "settings";
    String HOME_ENV_VAR = "ZALVIVO_METRICS_HOME";
    String DEBUG_KEY = "debug";
    String STATUS_BAR_ENABLED_KEY = "status_bar_enabled";


    String GIT_KEY = "git";

    static String extractHost(String url) {
        Pattern pattern = Pattern.compile("^(?:https?://)?(?:www\\.)?([^:/]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return url;
    }

    void saveSettings(LoginPasswordSettingsConfig settingsConfig);

    Queue<Heartbeat> getHeartbeats();

    File getConfigFile(boolean internal);

    File getHeartbeatFile(boolean internal);

    File getDbFile(boolean internal);

    File getErrorFile(boolean internal);

    Queue<DatasourceEvent> getDatasourceEvents();

    String getServerKey();

    boolean isConfigured();


    String getUrl();


    AuthType getType();


    String getTimezone();


    String getServerZoneId();


    String getEmail();


    String getToken();

    String getVisualizationUrl();


    String getAuthHeader();

    boolean isStatusBarEnabled();


    boolean isGitEnabled();

    boolean isDebug();

    boolean isRunning();

    void setRunning(boolean running);

    String getCompanyLogin();

}
