/*
 * Keeps a process-wide registry of server settings keyed by domain. Its domains are mirrored in a
 * servers file as one space-separated value under the servers key of the section named by the
 * authentication type. initServers fills the map from the LOGIN_PASSWORD section, and
 * createServerSettings adds a domain to both file and map. removeServer deletes the domain's files
 * and drops it from both, while lookups read only the map.
 */
package kz.zalvivo.plugins.metrics.factory;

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
import kz.zalvivo.plugins.metrics.configs.AuthenticationType;
import kz.zalvivo.plugins.metrics.configs.LoginPasswordSettings;
import kz.zalvivo.plugins.metrics.configs.LoginPasswordSettingsConfig;
import kz.zalvivo.plugins.metrics.configs.ServerSettings;
import kz.zalvivo.plugins.metrics.utils.SettingsFileReadWriterUtil;

public class ServerSettingsFactory {
    /**
     * Shared by every method; keys are the domain strings from the servers file or from
     * createServerSettings, and lookups never reread the file.
     */
    private static final Map<String, ServerSettings> serverConcurrentHashMap = new ConcurrentHashMap<>();
    public static final String FILE_NAME = "metrics_servers.cfg";
    public static final String SERVERS_LIST_KEY = "servers";
    /**
     * Stays null until the first getConfigFile call, then holds an absolute path for the rest of
     * the process.
     */
    private static String cachedHomeFolder = null;

    private ServerSettingsFactory() {
    }

    public static ServerSettings createServerSettings(String domain, Map<String, String> settings, AuthenticationType authenticationType) {
        // An already registered domain gets its existing settings back; settings and
        // authenticationType are then ignored and the servers file is left as is.
        if (serverConcurrentHashMap.containsKey(domain)) {
            // Returning a server with existing domain
            return serverConcurrentHashMap.get(domain);
        }

        if (authenticationType == AuthenticationType.LOGIN_PASSWORD) {
            // Each boolean is true only for the exact string "true", so a missing key or "True"
            // gives false; string values missing from the map stay null.
            LoginPasswordSettingsConfig loginPasswordSettingsConfig = new LoginPasswordSettingsConfig(
                    settings.get("url"),
                    settings.get("email"),
                    settings.get("token"),
                    settings.get("timezone"),
                    settings.get("server_zone_id"),
                    settings.get("visualization_url"),
                    Objects.equals(settings.get("status_bar_enabled"), "true"),
                    Objects.equals(settings.get("git"), "true"),
                    Objects.equals(settings.get("debug"), "true")
            );

            ServerSettings newServerSettings = new LoginPasswordSettings(loginPasswordSettingsConfig);

            // The domain is written to the servers file before the map entry is added, and the
            // write is skipped when the file already lists it.
            addDomainToServersFile(domain, authenticationType);

            serverConcurrentHashMap.put(domain, newServerSettings);
            return newServerSettings;
        }

        // Any other authentication type registers nothing and yields null.
        return null;
    }

    public static ServerSettings getInstance(String domain) {
        return serverConcurrentHashMap.get(domain);
    }

    public static void initServers() {
        // Uses the non-internal path, HOME/metrics_servers.cfg; if no file exists, the map stays
        // as it was.
        File configFile = getConfigFile(false);
        if (configFile.exists()) {
            String servers = SettingsFileReadWriterUtil.read(configFile, AuthenticationType.LOGIN_PASSWORD.toString(), SERVERS_LIST_KEY);
            // A missing value gives no servers; otherwise the value is split on single spaces,
            // e.g. "a b" registers "a" and "b", replacing existing entries.
            String[] serversList = servers == null ? new String[0] : servers.split(" ");
            for (String server : serversList) {
                serverConcurrentHashMap.put(server, new LoginPasswordSettings(server));
            }
        }

    }

    /**
     * The home folder is resolved once and cached for the process. ZALVIVO_METRICS_HOME is used
     * only if it is set, non-blank and exists; otherwise user.home is used. With internal=true the
     * file sits in a ".zalvivo_metrics" subfolder, e.g. HOME/.zalvivo_metrics/metrics_servers.cfg.
     */
    private static File getConfigFile(boolean internal) {
        if (cachedHomeFolder == null) {
            if (System.getenv("ZALVIVO_METRICS_HOME") != null && !System.getenv("ZALVIVO_METRICS_HOME").trim().isEmpty()) {
                File folder = new File(System.getenv("ZALVIVO_METRICS_HOME"));
                if (folder.exists()) {
                    cachedHomeFolder = folder.getAbsolutePath();
                    ZalviVoMetrics.log.debug("Using $ZALVIVO_METRICS_HOME for config folder: {}", cachedHomeFolder);
                    if (internal) {
                        return new File(new File(cachedHomeFolder, ".zalvivo_metrics"), FILE_NAME);
                    }
                    return new File(cachedHomeFolder, FILE_NAME);
                }
            }
            // Reached when the variable is unset, blank or names a missing folder; this fallback
            // is cached too.
            cachedHomeFolder = new File(System.getProperty("user.home")).getAbsolutePath();
            ZalviVoMetrics.log.debug("Using $HOME for config folder: {}", cachedHomeFolder);
        }
        if (internal) {
            return new File(new File(cachedHomeFolder, ".zalvivo_metrics"), FILE_NAME);
        }
        return new File(cachedHomeFolder, FILE_NAME);
    }

    /**
     * Gathers getUrl from each registered settings object rather than the domain keys that
     * getAllDomains returns.
     */
    public static String[] getAllDomainUrls() {
        List<String> allDomainUrls = new ArrayList<>();
        for (Map.Entry<String, ServerSettings> entry : serverConcurrentHashMap.entrySet()) {
            ServerSettings serverSetting = entry.getValue();
            if (serverSetting != null) {
                allDomainUrls.add(serverSetting.getUrl());
            }
        }
        return allDomainUrls.toArray(new String[0]);
    }

    public static String[] getAllDomains() {
        return serverConcurrentHashMap.keySet().toArray(new String[0]);
    }

    /**
     * An unknown server is a no-op. The map entry goes first; if a deletion throws, later steps
     * don't run.
     */
    public static void removeServer(String selectedServer, AuthenticationType authenticationType) throws IOException {
        ServerSettings currentServerSettings = serverConcurrentHashMap.get(selectedServer);
        if (currentServerSettings != null) {
            serverConcurrentHashMap.remove(selectedServer);
            File configFile = currentServerSettings.getConfigFile(false);
            File queueFile = currentServerSettings.getQueueFile(false);
            File queueDbFile = currentServerSettings.getDbQueueFile(false);
            File queueErrorFile = currentServerSettings.getExceptionQueueFile(false);

            // Remove files
            deleteFileIfExists(configFile.toPath());
            deleteFileIfExists(queueFile.toPath());
            deleteFileIfExists(queueDbFile.toPath());
            deleteFileIfExists(queueErrorFile.toPath());

            removeDomainFromServersFile(selectedServer, authenticationType);

            if (serverConcurrentHashMap.isEmpty()) {
                // Remove servers file too if servers is empty
                deleteFileIfExists(getConfigFile(false).toPath());
            }
        }
    }

    private static void deleteFileIfExists(Path path) throws IOException {
        // A missing file is logged as a warning instead of failing, so removing a server whose
        // files were never written still completes.
        if (Files.exists(path)) {
            Files.delete(path);
        } else {
            ZalviVoMetrics.log.warn("File not found for deletion: {}", path.toAbsolutePath());
        }
    }

    private static void removeDomainFromServersFile(String domain, AuthenticationType authenticationType) {
        String servers = SettingsFileReadWriterUtil.read(getConfigFile(false), authenticationType.toString(), SERVERS_LIST_KEY);
        // Stream.toList gives an unmodifiable list, hence the ArrayList copy; List.remove drops
        // only the first match, e.g. "a b a" minus "a" is written back as "b a".
        List<String> domainList = new ArrayList<>(Arrays.stream(servers.split(" ")).toList());
        domainList.remove(domain);
        SettingsFileReadWriterUtil.write(getConfigFile(false), authenticationType.toString(), SERVERS_LIST_KEY, Strings.join(domainList, " "));
    }

    private static void addDomainToServersFile(String domain, AuthenticationType authenticationType) {
        String servers = SettingsFileReadWriterUtil.read(getConfigFile(false), authenticationType.toString(), SERVERS_LIST_KEY);
        List<String> domainList;
        if (servers != null) {
            domainList = new ArrayList<>(Arrays.stream(servers.split(" ")).toList());
        } else {
            domainList = new ArrayList<>();
        }
        // Prevents duplicates: with "a b" stored, adding "c" writes "a b c" and adding "b" writes
        // nothing.
        if (!domainList.contains(domain)) {
            domainList.add(domain);
            SettingsFileReadWriterUtil.write(getConfigFile(false), authenticationType.toString(), SERVERS_LIST_KEY, Strings.join(domainList, " "));
        }
    }

    public static Collection<ServerSettings> getAllServerSettings() {
        return serverConcurrentHashMap.values();
    }

    public static ServerSettings getDefaultServerSettings() {
        if (serverConcurrentHashMap.isEmpty()) {
            return null;
        }
        // Returns whichever entry the iterator yields first; ConcurrentHashMap doesn't tie that
        // order to insertion.
        return serverConcurrentHashMap.values().iterator().next();
    }

    public static ServerSettings getServerSettingsByDomain(String domain) {
        for (ServerSettings serverSettings : serverConcurrentHashMap.values()) {
            // Matches on each settings object's getDomain value with a linear scan, unlike
            // getInstance, which looks up the map key directly.
            if (serverSettings.getDomain().equals(domain)) {
                return serverSettings;
            }
        }
        return null;
    }
}
