/*
 * Describes one metrics server's configuration: settings read and written by section and key,
 * in-memory heartbeat and datasource event queues with their backing queue files, and the details
 * needed to reach the server. The constants fix the shared file name suffixes, the settings
 * section, the home-directory environment variable and the boolean setting keys.
 */
package kz.zalvivo.plugins.metrics.servers;

import java.io.File;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.zalvivo.plugins.metrics.models.Heartbeat;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;

public interface MetricsConfig {

    String CONFIG_FILE_SUFFIX = "_zalvivo_metrics.cfg";
    String INTERNAL_CONFIG_SUFFIX = "_zalvivo_metrics_internal.cfg";
    String QUEUE_FILE_SUFFIX = "_queue.json";

    String SETTINGS_SECTION = "settings";
    String HOME_ENV_VAR = "ZALVIVO_METRICS_HOME";
    String DEBUG_KEY = "debug";
    String STATUS_BAR_KEY = "status_bar_enabled";
    String GIT_KEY = "git";

    void updateSettings(String section, Map<String, String> settings);

    String getSetting(String section, String key);

    Queue<Heartbeat> getHeartbeats();

    File getConfigFile(boolean internal);

    File getHeartbeatQueueFile(boolean refresh);

    File getDbQueueFile(boolean refresh);

    File getErrorQueueFile(boolean refresh);

    Queue<DatasourceEvent> getDatasourceEvents();

    String getBaseName();

    boolean isConfigured();

    String getUrl();

    AuthType getAuthType();

    String getServerZoneId();

    String getEmail();

    String getVisualizationUrl();

    String getAuthHeader();

    boolean isStatusBarEnabled();

    static String extractHost(String url) {
        Matcher matcher = Pattern.compile("^(?:https?://)?(?:www\\.)?([^:/]+)").matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return url;
    }

    boolean isGitEnabled();

    boolean isSending();
    void setSending(boolean sending);


}
