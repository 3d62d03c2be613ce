// A small replacement for the company metrics server, written for local runs and tests.
package kz.zalvivo.stubs.metricsserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

/** The server's configuration: one small JSON file, mapped field by field. */
final class Config {

    /** The settings the plugin reads from /v1/server-settings; their JSON also feeds the settings hash. */
    static final class Settings {
        Boolean gitEnabled;
        String visualizationUrl;
        String serverZoneId;
    }

    int port;
    Map<String, String> users = Map.of();
    Settings settings = new Settings();
    List<String> companyRepositories = List.of();
    String pluginVersion;
    String pluginZip;
    String dataFolder = "data";
    long gapLimitSeconds = 900;
    String payloadKey;

    /** The folder of the config file; relative paths in the config resolve against it. */
    transient Path folder;

    static Config load(Path file) throws IOException {
        Config config = new Gson().fromJson(Files.readString(file), Config.class);
        if (config == null || config.payloadKey == null || config.settings == null) {
            throw new IOException("Config " + file + " needs at least \"payloadKey\" and \"settings\"");
        }
        config.folder = file.toAbsolutePath().getParent();
        return config;
    }

    Path resolve(String path) {
        return folder.resolve(path);
    }

    ZoneId zone() {
        String id = settings.serverZoneId;
        return id == null || id.isBlank() ? ZoneId.of("UTC") : ZoneId.of(id);
    }
}
