package kz.zalvivo.plugins.metrics.servers;

import com.intellij.openapi.util.text.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.configs.AuthType;
import kz.zalvivo.plugins.metrics.configs.LoginPasswordSettingsConfig;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.configs.ServerConfigImpl;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsExecutionEventsStorage;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsStorage;
import kz.zalvivo.plugins.metrics.utils.SettingsFileReadWriterUtil;

/**
 * Registry for managing server configurations, providing centralized access to server data
 * and thread-safe storage of server details.
 *
 * <p>This class provides static utility methods for adding, retrieving, and managing servers
 * used in the ZalviVo Metrics system. It ensures thread safety through concurrent collections.
 *
 * <p>Key Features:
 * <ul>
 *   <li>Thread-safe server storage</li>
 *   <li>Methods for adding and retrieving servers</li>
 *   <li>Retrieval of server keys and configuration details</li>
 * </ul>
 */
public class ServerRegistry {
    /**
     * Keyed by server key. ConcurrentHashMap permits neither null keys nor null values.
     */
    private static final Map<String, ServerConfig> servers = new ConcurrentHashMap<>();
    /**
     * One label per server key, or "" when none was given.
     */
    private static final Map<String, String> serverLabels = new ConcurrentHashMap<>();
    public static final String CONFIG_FILE_NAME = "metrics_servers" + ".cfg";
    public static final String SERVERS_KEY = "servers";
    private static String homeDir = null;

    /**
     * Private constructor to prevent instantiation of the utility class.
     */
    private ServerRegistry() {
    }

    /**
     * Adds a new server or updates an existing server's settings.
     *
     * @param serverKey The server key
     * @param config The settings for the server
     * @param labels Additional labels for the server
     */
    public static ServerConfig addServer(String serverKey, LoginPasswordSettingsConfig config, String... labels) {
        // Persistent storage is keyed by the host extracted from the server key, while both in-memory
        // maps are keyed by the full server key.
        ZalviVoMetricsStorage.getInstance().addServer(ServerConfig.extractHost(serverKey), config);
        ServerConfig serverConfig = new ServerConfigImpl(config);
        ServerConfig previous = servers.put(serverKey, serverConfig);
        // The new config takes over what the senders have not taken from the one it replaces.
        if (previous != null) {
            serverConfig.getHeartbeats().addAll(previous.getHeartbeats());
            serverConfig.getDatasourceEvents().addAll(previous.getDatasourceEvents());
        }
        // Only the first label is kept; any further labels are ignored.
        serverLabels.put(serverKey, Arrays.stream(labels).findFirst().orElse(""));
        return serverConfig;
    }

    /**
     * Retrieves a server configuration for a given server key.
     *
     * @param serverKey The server key
     */
    public static ServerConfig getServer(String serverKey) {
        return servers.get(serverKey);
    }

    public static String getServerLabel(String serverKey) {
        return serverLabels.get(serverKey);
    }

    /**
     * Without the config file, servers are rebuilt from persistent storage. With it, server keys are
     * migrated from the file into storage, then cleared and the file deleted, so later calls take
     * the storage branch.
     */
    public static void loadServers() {
        File configFile = getConfigFile(false);
        if (!configFile.exists()) {
            Map<String, LoginPasswordSettingsConfig> rawServers = ZalviVoMetricsStorage.getInstance().getServers();
            if (!rawServers.isEmpty()) {
                for (String serverKey : rawServers.keySet().stream().toList()) {
                    servers.put(serverKey, new ServerConfigImpl(serverKey));
                }
            }
        } else {
            String serverKeysString = SettingsFileReadWriterUtil.read(configFile, AuthType.LOGIN_PASSWORD.toString(), ServerRegistry.SERVERS_KEY);
            try {
                // Server keys are separated by single spaces, so "a b" gives two servers. A file without
                // the servers key has none.
                List<String> serverKeys = serverKeysString == null ? List.of() : Arrays.asList(serverKeysString.split(" "));
                for (String serverKey : serverKeys) {
                    ServerConfigImpl legacyServer = new ServerConfigImpl(serverKey, true);
                    servers.put(serverKey, legacyServer);
                    // addServer replaces the entry just put with one built from the copied
                    // settings and also persists them under the host.
                    addServer(serverKey, new LoginPasswordSettingsConfig(
                            legacyServer.getUrl(),
                            legacyServer.getEmail(),
                            legacyServer.getToken(),
                            legacyServer.getTimezone(),
                            legacyServer.getServerZoneId(),
                            legacyServer.getVisualizationUrl(),
                            legacyServer.isStatusBarEnabled(),
                            legacyServer.isGitEnabled(),
                            legacyServer.isDebug()

                    ));
                }
                // Runs after all servers are registered, because clearServerSetting acts only on
                // server keys present in the map.
                for (String serverKey : serverKeys) {
                    clearServerSetting(serverKey, AuthType.LOGIN_PASSWORD);
                }
                deleteFile(getConfigFile(false).toPath());
            } catch (IOException e) {
                ZalviVoMetrics.log.error("Error initializing servers from config file: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * internal selects the .zalvivo_metrics subfolder. homeDir is resolved once and cached, so later
     * environment changes are not seen.
     */
    private static File getConfigFile(boolean internal) {
        if (homeDir == null) {
            // ZALVIVO_METRICS_HOME is used only when set, non-blank and existing. Otherwise the
            // user home is used and cached.
            if (System.getenv(ServerConfig.HOME_ENV_VAR) != null && !System.getenv(ServerConfig.HOME_ENV_VAR).trim().isEmpty()) {
                File folder = new File(System.getenv(ServerConfig.HOME_ENV_VAR));
                if (folder.exists()) {
                    homeDir = folder.getAbsolutePath();
                    ZalviVoMetrics.log.debug("Using $ZALVIVO_METRICS_HOME for config folder: {}", homeDir);
                    return internal ? new File(new File(homeDir, ".zalvivo_metrics"), ServerRegistry.CONFIG_FILE_NAME) :
                            new File(homeDir, ServerRegistry.CONFIG_FILE_NAME);
                }
            }
            homeDir = new File(System.getProperty("user.home")).getAbsolutePath();
            ZalviVoMetrics.log.debug("Using $HOME for config folder: {}", homeDir);
        }

        return internal ? new File(new File(homeDir, ".zalvivo_metrics"), ServerRegistry.CONFIG_FILE_NAME) :
                new File(homeDir, ServerRegistry.CONFIG_FILE_NAME);
    }

    /**
     * Server URLs in map iteration order; AddServerDialog uses these URLs for its duplicate check.
     */
    public static String[] getServerUrls() {
        List<String> serverUrls = new ArrayList<>();

        for (Map.Entry<String, ServerConfig> entry : servers.entrySet()) {
            ServerConfig server = entry.getValue();
            if (server != null) {
                serverUrls.add(server.getUrl());
            }
        }

        return serverUrls.toArray(new String[0]);
    }

    public static String[] getServerKeys() {
        return servers.keySet().toArray(new String[0]);
    }

    /**
     * The entry leaves the map first. An IOException from any deletion stops the method before
     * storage and the execution-event queue are cleared.
     */
    public static void removeServer(String serverKey) throws IOException {
        ServerConfig serverConfig = servers.get(serverKey);
        if (serverConfig != null) {
            servers.remove(serverKey);
            File heartbeatFile = serverConfig.getHeartbeatFile(false);
            File dbFile = serverConfig.getDbFile(false);
            File errorFile = serverConfig.getErrorFile(false);
            deleteFile(heartbeatFile.toPath());
            deleteFile(dbFile.toPath());
            deleteFile(errorFile.toPath());
            ZalviVoMetricsStorage.getInstance().removeServer(serverKey);
            ZalviVoMetricsExecutionEventsStorage.getInstance().removeExecutionEventsQueue(serverKey);
        }
    }

    @Deprecated
    public static void clearServerSetting(String serverKey, AuthType authType) throws IOException {
        ServerConfig serverConfig = servers.get(serverKey);
        if (serverConfig != null) {
            deleteFile(serverConfig.getConfigFile(false).toPath());
            removeFromConfig(serverKey, authType);
        }
    }

    /**
     * A missing file is only logged, not treated as an error.
     */
    private static void deleteFile(Path filePath) throws IOException {
        if (Files.exists(filePath)) {
            Files.delete(filePath);
        } else {
            ZalviVoMetrics.log.warn("File not found for deletion: {}", filePath.toAbsolutePath());
        }
    }

    private static void removeFromConfig(String serverKey, AuthType authType) {
        final String serverSettings = SettingsFileReadWriterUtil.read(getConfigFile(false), authType.toString(), SERVERS_KEY);
        // Only the first exact match is removed. For example, "a b c" without "b" is written back
        // as "a c".
        List<String> servers = new ArrayList<>(Arrays.stream(serverSettings.split(" ")).toList());
        servers.remove(serverKey);
        SettingsFileReadWriterUtil.write(getConfigFile(false), authType.toString(), SERVERS_KEY,
                Strings.join(servers, " "));
    }

    /**
     * Retrieves all registered servers.
     *
     * @return A live view of all server configurations
     */
    public static Collection<ServerConfig> getAllServers() {
        // A weakly consistent view: servers added or removed during iteration may or may not be
        // seen, and no ConcurrentModificationException is thrown.
        return servers.values();
    }

    public static ServerConfig getFirstServer() {
        if (servers.isEmpty()) {
            return null;
        }

        // "First" follows hash order, not the order servers were added.
        return servers.values().iterator().next();
    }
}
