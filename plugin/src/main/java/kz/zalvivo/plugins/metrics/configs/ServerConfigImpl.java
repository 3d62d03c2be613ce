/*
 * Implements a server configuration built either from fresh settings, which it also registers in
 * the metrics storage, or from settings already stored under a host key; a deprecated path reads a
 * legacy settings file instead. Values are copied into final fields at construction, so later
 * storage changes are not seen by an existing instance, while isConfigured consults storage
 * directly. Mutable state is the lazily resolved config folder and file, two thread-safe in-memory
 * queues and a volatile running flag. Queue files are created on demand in the user's home folder.
 */
package kz.zalvivo.plugins.metrics.configs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.Heartbeat;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsStorage;
import kz.zalvivo.plugins.metrics.utils.SettingsFileReadWriterUtil;

import org.apache.commons.lang3.StringUtils;

public class ServerConfigImpl implements ServerConfig {

    /**
     * Keys read from the settings section of the legacy config file by the deprecated constructor.
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_URL = "url";
    public static final String KEY_TIMEZONE = "timezone";
    public static final String KEY_SERVER_ZONE_ID = "server_zone_id";

    public static final String DATASOURCE_PATH = "/v3/datasource";
    public static final String KEY_VISUALIZATION_URL = "visualization_url";

    public static final String DEFAULT_SERVER_URL = "https://metrics-cloud-test.example";
    private static final String DB_SUFFIX = "_db";
    private static final String ERROR_SUFFIX = "_error";
    private static final String KEY_COMPANY_LOGIN = "company_login";


    /**
     * Set by the first getConfigFile call and reused for the rest of the instance's lifetime.
     */
    private String configFolder = null;
    private String configFileName;
    private File configFile;
    private String internalConfigFileName;
    private File heartbeatFile;
    private File dbFile;
    private File errorFile;

    private final Boolean debug;
    private final Boolean statusBarEnabled;
    private final Boolean gitEnabled;
    private final String serverKey;
    private final String email;
    private final String url;
    private final String token;
    private final String timezone;
    private final String serverZoneId;
    private final String visualizationUrl;
    private final String companyLogin;

    /**
     * Unbounded lock-free queues shared between the threads that add and drain events; heartbeats
     * is also reachable directly as a public field.
     */
    public final Queue<Heartbeat> heartbeats = new ConcurrentLinkedQueue<>();
    private final Queue<DatasourceEvent> datasourceEvents = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so a flag set on one thread is seen by others without locking.
     */
    private volatile boolean running = false;

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Email and token are read through the settings getters, so they come from the stored
     * credentials rather than the settings' own fields.
     */
    public ServerConfigImpl(LoginPasswordSettingsConfig settingsConfig) {
        this.url = settingsConfig.getUrl();
        this.email = settingsConfig.getEmail();
        this.token = settingsConfig.getToken();
        this.timezone = settingsConfig.getTimezone();
        this.serverKey = ServerConfig.extractHost(this.url);
        this.configFileName = serverKey + CONFIG_FILE_SUFFIX;
        this.internalConfigFileName = serverKey + INTERNAL_CONFIG_FILE_SUFFIX;
        this.statusBarEnabled = settingsConfig.isStatusBarEnabled();
        this.gitEnabled = settingsConfig.isGitEnabled();
        this.serverZoneId = settingsConfig.getServerZoneId();
        this.visualizationUrl = settingsConfig.getVisualizationUrl();
        this.debug = settingsConfig.getDebug();
        this.companyLogin = settingsConfig.getCompanyLogin();
        // Registers the settings under the URL host so the serverKey constructor can later rebuild
        // this configuration.
        ZalviVoMetricsStorage.getInstance().addServer(ServerConfig.extractHost(this.url), settingsConfig);
        // Called for the side effect of creating the heartbeat and db queue files if absent; the
        // returned files are discarded.
        getHeartbeatFile(false);
        getDbFile(false);
    }


    /**
     * Rebuilds a configuration from settings previously stored under serverKey, with credentials
     * fetched through the settings getters. Unlike the settings constructor, it creates no queue
     * files.
     */
    public ServerConfigImpl(String serverKey) {
        this.serverKey = serverKey;
        this.configFileName = serverKey + CONFIG_FILE_SUFFIX;
        this.internalConfigFileName = serverKey + INTERNAL_CONFIG_FILE_SUFFIX;
        LoginPasswordSettingsConfig loginPasswordSettingsConfig = ZalviVoMetricsStorage.getInstance().getServer(serverKey);
        this.url = loginPasswordSettingsConfig.getUrl();
        this.email = loginPasswordSettingsConfig.getEmail();
        this.token = loginPasswordSettingsConfig.getToken();
        this.timezone = loginPasswordSettingsConfig.getTimezone();
        this.serverZoneId = loginPasswordSettingsConfig.getServerZoneId();
        this.visualizationUrl = loginPasswordSettingsConfig.getVisualizationUrl();
        this.statusBarEnabled = loginPasswordSettingsConfig.isStatusBarEnabled();
        this.debug = loginPasswordSettingsConfig.getDebug();
        this.gitEnabled = loginPasswordSettingsConfig.isGitEnabled();
        this.companyLogin = loginPasswordSettingsConfig.getCompanyLogin();
    }


    /**
     * Reads the legacy settings section of the config file; the file names must be assigned first
     * because getConfigFile builds its path from configFileName. Flags are true only for the exact
     * text true, so TRUE or a missing key gives false.
     */
    @Deprecated
    public ServerConfigImpl(String serverKey, boolean checkFile) {
        this.serverKey = serverKey;
        this.configFileName = serverKey + CONFIG_FILE_SUFFIX;
        this.internalConfigFileName = serverKey + INTERNAL_CONFIG_FILE_SUFFIX;
        Map<String, String> map = SettingsFileReadWriterUtil.readAll(getConfigFile(false), ServerConfig.SETTINGS_KEY);
        this.url = map.get(KEY_URL);
        this.email = map.get(KEY_EMAIL);
        this.token = map.get(KEY_TOKEN);
        this.timezone = map.get(KEY_TIMEZONE);
        this.serverZoneId = map.get(KEY_SERVER_ZONE_ID);
        this.visualizationUrl = map.get(KEY_VISUALIZATION_URL);
        this.statusBarEnabled = Objects.equals(map.get(STATUS_BAR_ENABLED_KEY), "true");
        this.debug = Objects.equals(map.get(DEBUG_KEY), "true");
        this.gitEnabled = Objects.equals(map.get(GIT_KEY), "true");
        this.companyLogin = map.get(KEY_COMPANY_LOGIN);

    }

    @Override
    public void saveSettings(LoginPasswordSettingsConfig settingsConfig) {
        ZalviVoMetricsStorage.getInstance().addServer(ServerConfig.extractHost(this.url),
                settingsConfig);
    }


    @Override
    public Queue<Heartbeat> getHeartbeats() {
        return heartbeats;
    }


    @Override
    public File getConfigFile(boolean internal) {
        if (!internal && configFile != null) return configFile;

        // Resolution runs once per instance; a variable naming a missing directory falls through
        // to user.home.
        if (configFolder == null) {
            if (System.getenv(HOME_ENV_VAR) != null && !System.getenv(HOME_ENV_VAR).trim().isEmpty()) {
                File folder = new File(System.getenv(HOME_ENV_VAR));
                if (folder.exists()) {
                    configFolder = folder.getAbsolutePath();
                    ZalviVoMetrics.log.debug("Using $ZALVIVO_METRICS_HOME for config folder: {}", configFolder);
                    // These early returns produce the same files as the shared branch below.
                    if (internal) {
                        return new File(
                                new File(configFolder, ".zalvivo_metrics"),
                                internalConfigFileName
                        );
                    } else {
                        configFile = new File(configFolder, configFileName);
                        return configFile;
                    }
                }
            }
            configFolder = new File(System.getProperty("user.home")).getAbsolutePath();
            ZalviVoMetrics.log.debug("Using $HOME for config folder: {}", configFolder);
        }
        if (internal) {
            return new File(
                    new File(configFolder, ".zalvivo_metrics"),
                    internalConfigFileName
            );
        } else {
            configFile = new File(configFolder, configFileName);
            return configFile;
        }
    }


    @Override
    public final File getHeartbeatFile(boolean internal) {
        return resolveFile(internal, heartbeatFile, serverKey);
    }

    @Override
    public final File getDbFile(boolean internal) {
        return resolveFile(internal, dbFile, serverKey + DB_SUFFIX);
    }

    @Override
    public File getErrorFile(boolean internal) {
        return resolveFile(internal, errorFile, serverKey + ERROR_SUFFIX);
    }

    private File resolveFile(boolean internal, File cachedFile, String fileBaseName) {
        // Resolves user.home/<base>_queue.json regardless of ZALVIVO_METRICS_HOME; internal only
        // bypasses the cache and yields the same path. For key example.org: heartbeat
        // example.org_queue.json, db example.org_db_queue.json, error
        // example.org_error_queue.json.
        if (!internal && cachedFile != null) return cachedFile;
        String path = System.getProperty("user.home") + File.separator + fileBaseName + QUEUE_FILE_SUFFIX;

        File file = new File(path);
        // Creates an empty file when absent; a failure, such as a missing parent folder or a file
        // created meanwhile, is logged and the File is still returned.
        if (!file.exists()) {
            try {
                Files.createFile(Path.of(path));
            } catch (IOException e) {
                ZalviVoMetrics.log.error(e.getMessage());
            }
        }
        return file;
    }


    @Override
    public Queue<DatasourceEvent> getDatasourceEvents() {
        return datasourceEvents;
    }

    @Override
    public String getServerKey() {
        return serverKey;
    }

    @Override

    public AuthType getType() {
        return AuthType.LOGIN_PASSWORD;
    }

    @Override
    public boolean isConfigured() {
        // Checks the stored settings, not this instance's fields, so later saves count; url,
        // email, token, zone id, timezone and visualization URL must all be non-empty,
        // companyLogin is not checked, and a NullPointerException while reading is logged and
        // reported as not configured.
        try {
            LoginPasswordSettingsConfig server = ZalviVoMetricsStorage.getInstance().getServer(serverKey);
            return server != null &&
                    StringUtils.isNotEmpty(server.getUrl()) &&
                    StringUtils.isNotEmpty(server.getEmail()) &&
                    StringUtils.isNotEmpty(server.getToken()) &&
                    StringUtils.isNotEmpty(server.getServerZoneId()) &&
                    StringUtils.isNotEmpty(server.getTimezone()) &&
                    StringUtils.isNotEmpty(server.getVisualizationUrl());
        } catch (NullPointerException exception) {
            ZalviVoMetrics.log.error("Error checking if server is configured: ", exception);
            return false;
        }
    }


    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getTimezone() {
        return timezone;
    }

    @Override
    public String getServerZoneId() {
        return serverZoneId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getVisualizationUrl() {
        return visualizationUrl;
    }

    @Override
    public String getAuthHeader() {
        return "Bearer " + this.token;
    }


    @Override
    public boolean isStatusBarEnabled() {
        return statusBarEnabled;
    }

    @Override
    public boolean isGitEnabled() {
        return gitEnabled;
    }


    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public String getCompanyLogin() {
        return companyLogin;
    }
}
