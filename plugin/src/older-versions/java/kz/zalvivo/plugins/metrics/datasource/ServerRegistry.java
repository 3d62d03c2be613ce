package kz.zalvivo.plugins.metrics.datasource;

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
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.utils.PropertyFileUtil;
import kz.zalvivo.plugins.metrics.servers.AuthType;
import kz.zalvivo.plugins.metrics.servers.FileMetricsConfig;
import kz.zalvivo.plugins.metrics.servers.MetricsConfig;
import kz.zalvivo.plugins.metrics.servers.ServerConfig;

/**
 * Class responsible for managing server configurations. This class provides methods to load, save,
 * and retrieve server configurations, ensuring that only one instance of each server configuration
 * exists.
 */
public class ServerRegistry {

  /**
   * Keyed by server key. The concurrent map lets all() be iterated while servers are added or
   * removed.
   */
  private static final Map<String, MetricsConfig> servers = new ConcurrentHashMap<>();
  public static final String CONFIG_FILE_NAME = "metrics_servers.cfg";
  public static final String SERVERS_KEY = "servers";
  private static String configHomeDir = null;

  private ServerRegistry() {}

  /**
   * An existing entry is returned as is, and the passed config is ignored. Only LOGIN_PASSWORD
   * creates a new entry; other auth types get null.
   */
  public static MetricsConfig register(String serverKey, Map<String, String> config,
                                       AuthType authType) {
    if (servers.containsKey(serverKey)) {
      return servers.get(serverKey);
    }
    if (authType == AuthType.LOGIN_PASSWORD) {
      return handleLoginPasswordAuth(serverKey, config);
    }
    return null;
  }

  public static MetricsConfig get(String serverKey) {
    return servers.get(serverKey);
  }

  public static void loadServers() {
    File configFile = configFile(false);
    if (configFile.exists()) {
      // The property holds space-separated keys. Each key becomes a FileMetricsConfig, replacing
      // any entry with the same key. A file without the property has none.
      String property = PropertyFileUtil.readProperty(configFile, AuthType.LOGIN_PASSWORD.toString(), SERVERS_KEY);
      String[] serverKeys = property == null ? new String[0] : property.split(" ");
      for (String serverKey : serverKeys) {
        servers.put(serverKey, new FileMetricsConfig(serverKey));
      }
    }
  }

  private static File configFile(boolean useMetricsSubfolder) {
    // The home directory is resolved once and cached. ZALVIVO_METRICS_HOME is used only when it is
    // non-blank and exists; otherwise user.home is used.
    if (configHomeDir == null) {
      if (System.getenv("ZALVIVO_METRICS_HOME") != null && !System.getenv("ZALVIVO_METRICS_HOME").trim().isEmpty()) {
        File zalvivoHome = new File(System.getenv("ZALVIVO_METRICS_HOME"));
        if (zalvivoHome.exists()) {
          configHomeDir = zalvivoHome.getAbsolutePath();
          ZalviVoMetrics.log.debug("Using $ZALVIVO_METRICS_HOME for config folder: {}", configHomeDir);
          // The subfolder choice is not cached, so it is decided on every call.
          if (useMetricsSubfolder) {
            return new File(new File(configHomeDir, ".zalvivo_metrics"), CONFIG_FILE_NAME);
          } else {
            return new File(configHomeDir, CONFIG_FILE_NAME);
          }
        }
      }

      File userHome = new File(System.getProperty("user.home"));
      configHomeDir = userHome.getAbsolutePath();
      ZalviVoMetrics.log.debug("Using $HOME for config folder: {}", configHomeDir);
    }

    if (useMetricsSubfolder) {
      return new File(new File(configHomeDir, ".zalvivo_metrics"), CONFIG_FILE_NAME);
    } else {
      return new File(configHomeDir, CONFIG_FILE_NAME);
    }
  }

  public static String[] getServerUrls() {
    List<String> serverNames = new ArrayList<>();
    for (Map.Entry<String, MetricsConfig> entry : servers.entrySet()) {
      MetricsConfig config = entry.getValue();
      if (config != null) {
        // Names are server URLs, in map iteration order rather than insertion order.
        serverNames.add(config.getUrl());
      }
    }
    return serverNames.toArray(new String[0]);
  }

  public static String[] getServerKeys() {
    return servers.keySet().toArray(new String[0]);
  }

  private static MetricsConfig handleLoginPasswordAuth(String serverKey,
                                                       Map<String, String> config) {
    // Missing keys become null fields. Each flag is true only for the exact string "true".
    ServerConfig serverConfig = new ServerConfig(
            config.get("url"),
            config.get("email"),
            config.get("token"),
            config.get("timezone"),
            config.get("server_zone_id"),
            config.get("visualization_url"),
            Objects.equals(config.get("status_bar_enabled"), "true"),
            Objects.equals(config.get("git"), "true"),
            Objects.equals(config.get("debug"), "true")
    );

    FileMetricsConfig fileMetricsConfig = new FileMetricsConfig(serverConfig);
    // The key is persisted to the settings file before the entry is added to the map.
    addToSettings(serverKey, AuthType.LOGIN_PASSWORD);
    servers.put(serverKey, fileMetricsConfig);
    return fileMetricsConfig;
  }

  public static void remove(String serverKey, AuthType authType) throws IOException {
    MetricsConfig metrics = servers.get(serverKey);
    if (metrics != null) {
      // Removed from the map first, so flush loops stop seeing this server.
      servers.remove(serverKey);

      File configFile = metrics.getConfigFile(false);
      File heartbeatQueue = metrics.getHeartbeatQueueFile(false);
      File dbQueue = metrics.getDbQueueFile(false);
      File errorQueue = metrics.getErrorQueueFile(false);

      // A missing file is only logged. A failed delete throws and skips the remaining deletions
      // and the settings update.
      deleteFileIfExists(configFile.toPath());
      deleteFileIfExists(heartbeatQueue.toPath());
      deleteFileIfExists(dbQueue.toPath());
      deleteFileIfExists(errorQueue.toPath());

      removeFromSettings(serverKey, authType);

      // Once the last server is removed, the shared config file is deleted as well.
      if (servers.isEmpty()) {
        deleteFileIfExists(configFile(false).toPath());
      }
    }
  }

  private static void deleteFileIfExists(Path path) throws IOException {
    if (Files.exists(path)) {
      Files.delete(path);
    } else {
      ZalviVoMetrics.log.warn("File not found for deletion: {}", path.toAbsolutePath());
    }
  }

  private static void removeFromSettings(String serverKey, AuthType authType) {
    String servers = PropertyFileUtil.readProperty(configFile(false), authType.toString(), SERVERS_KEY);
    List<String> serverKeyList = new ArrayList<>(Arrays.stream(servers.split(" ")).toList());
    // Only the first occurrence of the key is removed.
    serverKeyList.remove(serverKey);
    PropertyFileUtil.writeProperty(configFile(false), authType.toString(), SERVERS_KEY, Strings.join(serverKeyList, " "));
  }

  private static void addToSettings(String serverKey, AuthType authType) {
    String servers = PropertyFileUtil.readProperty(configFile(false), authType.toString(), SERVERS_KEY);
    List<String> serverKeyList;
    // A missing property starts a new list.
    if (servers != null) {
      serverKeyList = new ArrayList<>(Arrays.stream(servers.split(" ")).toList());
    } else {
      serverKeyList = new ArrayList<>();
    }

    // Duplicate keys are not added, and the file is written only when the list changes.
    if (!serverKeyList.contains(serverKey)) {
      serverKeyList.add(serverKey);
      PropertyFileUtil.writeProperty(configFile(false), authType.toString(), SERVERS_KEY, Strings.join(serverKeyList, " "));
    }
  }

  public static Collection<MetricsConfig> all() {
    return servers.values();
  }

  public static MetricsConfig first() {
    // Map iteration order is not insertion order, so which server comes first is not fixed.
    return servers.isEmpty() ? null : servers.values().iterator().next();
  }

  public static MetricsConfig findByTitle(String title) {
    for (MetricsConfig metrics : servers.values()) {
      // Compared against getBaseName, and the first match in iteration order is returned.
      if (metrics.getBaseName().equals(title)) {
        return metrics;
      }
    }
    return null;
  }
}
