/*
 * Implements MetricsConfig on a per-server settings file and on queue files in user.home, all
 * named from one base name. One constructor takes a ServerConfig, derives the base name from the
 * URL host, saves every setting and creates the heartbeat and db queue files. The other
 * constructor rebuilds the same state by reading that section for a known base name. Fields mirror
 * the known keys and are served before the file; the in-memory queues and the sending flag are
 * read and drained by other classes such as EventFlusher.
 */
package kz.zalvivo.plugins.metrics.servers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.utils.PropertyFileUtil;
import kz.zalvivo.plugins.metrics.models.Heartbeat;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings live in <baseName>_zalvivo_metrics.cfg under the config directory. Queue files always
 * live directly in user.home.
 */
public class FileMetricsConfig implements MetricsConfig {
    public static final String KEY_EMAIL = "email";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_URL = "url";
    public static final String KEY_TIMEZONE = "timezone";
    public static final String KEY_SERVER_ZONE_ID = "server_zone_id";
    public static final String DATASOURCE_PATH = "/v3/datasource";
    public static final String KEY_VISUALIZATION_URL = "visualization_url";

    /**
     * These suffixes are appended to the base name for the db and error queue files; for example,
     * base metrics.local gives metrics.local_db_queue.json.
     */
    private static final String DB_SUFFIX = "_db";
    private static final String ERROR_SUFFIX = "_error";

    private static final Logger logger = LoggerFactory.getLogger(FileMetricsConfig.class);
    /**
     * Resolved on the first getConfigFile call and reused for every later settings and internal
     * file.
     */
    private String configDir = null;
    private final String settingsFileName;
    private File settingsFile;
    private final String internalFileName;
    private File heartbeatQueueFile;
    private File dbQueueFile;
    private File errorQueueFile;

    private Boolean debug = false;
    private Boolean statusBarEnabled = false;
    private Boolean gitEnabled;

    private final String baseName;

    private String email;
    private String url;
    private String token;
    private String timezone;
    private String serverZoneId;
    private String visualizationUrl;

    /**
     * A ConcurrentLinkedQueue, so adding and polling need no outside lock; it is also reachable
     * directly as a public field.
     */
    public final Queue<Heartbeat> heartbeats = new ConcurrentLinkedQueue<>();
    private final Queue<DatasourceEvent> datasourceEvents = new ConcurrentLinkedQueue<>();

    /**
     * Declared volatile so that a change made on one thread is seen by the next isSending call on
     * any other thread.
     */
    private volatile boolean sending = false;
    
    @Override
    public boolean isSending() {
        return sending;
    }
    
    @Override
    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public FileMetricsConfig(ServerConfig config) {
        this.url = config.getUrl();
        this.email = config.getEmail();
        this.token = config.getToken();
        this.timezone = config.getTimezone();

        this.baseName = MetricsConfig.extractHost(this.url);

        this.settingsFileName = baseName + CONFIG_FILE_SUFFIX;
        this.internalFileName = baseName + INTERNAL_CONFIG_SUFFIX;
        statusBarEnabled = config.isStatusBarEnabled();
        this.gitEnabled = config.isGitEnabled();
        this.serverZoneId = config.getServerZoneId();
        this.visualizationUrl = config.getVisualizationUrl();
        this.debug = config.isDebug();

        // Map.of rejects null values, so url, email, token, timezone, server zone and
        // visualization URL must all be non-null, or the constructor throws before anything is
        // saved.
        Map<String, String> credentials = Map.of(
                KEY_URL, url,
                KEY_EMAIL, email,
                KEY_TOKEN, token,
                KEY_TIMEZONE, timezone,
                KEY_SERVER_ZONE_ID, serverZoneId,
                KEY_VISUALIZATION_URL, visualizationUrl,
                STATUS_BAR_KEY, config.isStatusBarEnabled() ? "true" : "false",
                DEBUG_KEY, Boolean.TRUE.equals(debug) ? "true" : "false",
                GIT_KEY, Boolean.TRUE.equals(gitEnabled) ? "true" : "false"
        );


        // getConfigFile resolves and caches the settings file here, so configDir is fixed from
        // this point on.
        PropertyFileUtil.saveSection(getConfigFile(false), SETTINGS_SECTION, credentials);

        // These calls are made for their side effect: each creates its empty queue file if absent.
        // The error queue file is not created here.
        getHeartbeatQueueFile(false);
        getDbQueueFile(false);
    }

    /**
     * Takes an existing base name and loads its settings section. Keys missing from the section
     * leave the string fields null, and a flag is true only for the exact text true.
     */
    public FileMetricsConfig(String configKey) {

        this.baseName = configKey;

        this.settingsFileName = baseName + CONFIG_FILE_SUFFIX;
        this.internalFileName = baseName + INTERNAL_CONFIG_SUFFIX;


        Map<String, String> settings = PropertyFileUtil.loadSection(getConfigFile(false), SETTINGS_SECTION);

        this.url = settings.get(KEY_URL);
        this.email = settings.get(KEY_EMAIL);
        this.token = settings.get(KEY_TOKEN);
        this.timezone = settings.get(KEY_TIMEZONE);
        this.serverZoneId = settings.get(KEY_SERVER_ZONE_ID);
        this.visualizationUrl = settings.get(KEY_VISUALIZATION_URL);

        this.statusBarEnabled = Objects.equals(settings.get(STATUS_BAR_KEY), "true");
        this.debug = Objects.equals(settings.get(DEBUG_KEY), "true");
        this.gitEnabled = Objects.equals(settings.get(GIT_KEY), "true");
    }

    /**
     * Fields change only for keys present in the given map; every other field keeps its value.
     */
    @Override
    public void updateSettings(String settingsSection, Map<String, String> settings){
        PropertyFileUtil.saveSection(getConfigFile(false), settingsSection, settings);
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            switch (key){
                case KEY_EMAIL -> this.email = value;
                case KEY_TOKEN -> this.token = value;
                case KEY_URL -> this.url = value;
                case KEY_TIMEZONE -> this.timezone = value;
                case KEY_SERVER_ZONE_ID -> this.serverZoneId = value;
                case KEY_VISUALIZATION_URL -> this.visualizationUrl = value;
                // Boolean.parseBoolean maps anything but a case-insensitive true, including null,
                // to false.
                case STATUS_BAR_KEY -> this.statusBarEnabled = Boolean.parseBoolean(value);
                case DEBUG_KEY -> this.debug = Boolean.parseBoolean(value);
                case GIT_KEY -> this.gitEnabled = Boolean.parseBoolean(value);
                // Keys without a matching field are still saved to the file; only a warning is
                // logged.
                default -> logger.warn("No key found");
            }
        }
    }

    /**
     * The switch serves only as a null test. For the six string keys with a non-null field, the
     * field wins and section is ignored; unknown keys, flag keys and fields that are still null
     * are read from the file section.
     */
    @Override
    public String getSetting(String section, String key) {
        return switch (key){
            case KEY_EMAIL -> this.email;
            case KEY_TOKEN -> this.token;
            case KEY_URL -> this.url;
            case KEY_TIMEZONE -> this.timezone;
            case KEY_SERVER_ZONE_ID -> this.serverZoneId;
            case KEY_VISUALIZATION_URL -> this.visualizationUrl;
            default -> null;
        } != null ?
                getSettingByKey(key) :
                PropertyFileUtil.getProperty(getConfigFile(false), section, key);
    }

    /**
     * Reads only the six string fields; flag keys and unknown keys give null.
     */
    public String getSettingByKey(String key) {
        return switch (key){
            case KEY_EMAIL -> this.email;
            case KEY_TOKEN -> this.token;
            case KEY_URL -> this.url;
            case KEY_TIMEZONE -> this.timezone;
            case KEY_SERVER_ZONE_ID -> this.serverZoneId;
            case KEY_VISUALIZATION_URL -> this.visualizationUrl;
            default -> null;
        };
    }



    public Queue<Heartbeat> getHeartbeats() {
        return heartbeats;
    }

    /**
     * The settings file is resolved once and cached. The internal file is rebuilt on every call
     * and sits in a .zalvivo_metrics subfolder. The directory comes from ZALVIVO_METRICS_HOME when
     * it is set, non-blank and exists, otherwise user.home, and stays fixed after the first call.
     */
    public File getConfigFile(boolean isInternalConfig) {

        if (isInternalConfig || this.settingsFile == null) {
            if (configDir == null) {

                // A variable that is set but blank, or that names a path that does not exist,
                // falls through to user.home.
                if (System.getenv(HOME_ENV_VAR) != null && !System.getenv(HOME_ENV_VAR).trim().isEmpty()) {
                    File file = new File(System.getenv(HOME_ENV_VAR));
                    if (file.exists()) {
                        configDir = file.getAbsolutePath();
                        ZalviVoMetrics.log.debug("Using $ZALVIVO_METRICS_HOME for config folder: {}", configDir);

                        if (isInternalConfig) {
                            return new File(new File(configDir, ".zalvivo_metrics"), this.internalFileName);
                        } else {
                            this.settingsFile = new File(configDir, this.settingsFileName);
                            return settingsFile;
                        }
                    }
                }

                // This is reached only while configDir is unset, so later changes to user.home
                // have no effect on this instance.
                configDir = new File(System.getProperty("user.home")).getAbsolutePath();

                ZalviVoMetrics.log.debug("Using $HOME for config folder: {}", configDir);
            }

            // Neither the internal file nor its .zalvivo_metrics folder is created here.
            if (isInternalConfig) {
                return new File(new File(configDir, ".zalvivo_metrics"), this.internalFileName);

            } else {
                this.settingsFile = new File(configDir, this.settingsFileName);
                return settingsFile;
            }
        }

        return settingsFile;
    }

    public final File getHeartbeatQueueFile(boolean isInternalConfig) {
        return resolveQueueFile(
                isInternalConfig,
                heartbeatQueueFile,
                baseName
        );
    }

    public final File getDbQueueFile(boolean isInternalConfig) {
        return resolveQueueFile(
                isInternalConfig,
                dbQueueFile,
                baseName + DB_SUFFIX
        );
    }

    public File getErrorQueueFile(boolean isInternalConfig) {
        return resolveQueueFile(
                isInternalConfig,
                errorQueueFile,
                baseName + ERROR_SUFFIX
        );
    }

    /**
     * With a true flag or a null cached file, builds user.home/<name>_queue.json, for example
     * metrics.local_queue.json for heartbeats, and creates it empty when absent.
     */
    private static File resolveQueueFile(boolean isInternalConfig, File cachedFile, String fileNameBase) {
        if (isInternalConfig || cachedFile == null) {
            String queueFilepath = System.getProperty("user.home") + File.separator + fileNameBase + QUEUE_FILE_SUFFIX;
            cachedFile = new File(queueFilepath);

            if (!cachedFile.exists()) {
                try {
                    Files.createFile(Path.of(queueFilepath));
                } catch (IOException e) {
                    // A failed create is only logged and the File is still returned, so callers
                    // may get a path that does not exist.
                    ZalviVoMetrics.log.error(e.getMessage());
                }
            }
        }

        return cachedFile;
    }

    public Queue<DatasourceEvent> getDatasourceEvents() {
        return datasourceEvents;
    }

    public String getBaseName() {
        return baseName;
    }

    public AuthType getAuthType() {
        // The value is fixed for this implementation; no setting changes it.
        return AuthType.LOGIN_PASSWORD;
    }

    /**
     * Configured means all six string settings are non-null and non-empty; for example, an empty
     * timezone alone makes this false. Flag settings are not checked.
     */
    public boolean isConfigured() {
        return Stream
                .of(KEY_URL, KEY_EMAIL, KEY_TOKEN, KEY_SERVER_ZONE_ID, KEY_TIMEZONE, KEY_VISUALIZATION_URL)
                .map(this::getSettingByKey)
                .noneMatch(value -> value == null || value.isEmpty());
    }


    public String getUrl() {
        return url;
    }

    public String getServerZoneId() {
        return serverZoneId;
    }

    public String getEmail() {
        return email;
    }

    public String getVisualizationUrl() {
        return visualizationUrl;
    }

    public String getAuthHeader() {
        // The header is built on each call, so a token changed through updateSettings is used by
        // the next request.
        return "Bearer " + token;
    }

    public boolean isStatusBarEnabled() {
        return statusBarEnabled;
    }

    @Override
    public boolean isGitEnabled() {
        return gitEnabled;
    }

}
