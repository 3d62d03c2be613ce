/*
 * Checks the migration from the older settings files in the user home: one servers list file and
 * one settings file per host. loadServers reads these files and registers each listed host. It
 * moves the URL and token into the server config, the timezone into the persisted storage and the
 * email into credentials keyed by the URL. It then deletes the old files.
 */
package kz.zalvivo.plugins.metrics.servers;

import java.nio.file.Files;
import java.nio.file.Path;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerRegistryTest {

    @Test
    void theOldFileBasedSettingsAreMigratedAndTheirFilesDeleted() throws Exception {
        TestIde.removeAllServers();
        Path home = Path.of(System.getProperty("user.home"));
        // The servers key under [login_password] names the hosts whose settings files are read.
        Path servers = Files.writeString(home.resolve("metrics_servers.cfg"), "[login_password]\nservers = old.example\n");
        // The settings file name starts with the host listed above, and both the
        // status_bar_enabled and git flags are given so each one is checked.
        Path settings = Files.writeString(home.resolve("old.example_zalvivo_metrics.cfg"), """
                [settings]
                url = http://old.example:8080
                email = old@zalvivo.kz
                token = old-token
                timezone = Asia/Almaty
                server_zone_id = UTC
                visualization_url = http://old.example:8080/dashboard
                status_bar_enabled = true
                git = false
                """);

        ServerRegistry.loadServers();
        ServerConfig server = ServerRegistry.getServer("old.example");
        assertEquals("http://old.example:8080", server.getUrl());
        assertEquals("old-token", server.getToken());
        assertEquals("Asia/Almaty", ZalviVoMetricsStorage.getInstance().getServer("old.example").getTimezone());
        assertEquals("old@zalvivo.kz", ZalviVoMetricsStorage.loadCredentials("http://old.example:8080").getUserName());
        assertTrue(server.isStatusBarEnabled());
        assertFalse(server.isGitEnabled());
        assertFalse(Files.exists(servers) || Files.exists(settings));
        // Clears the migrated server so later tests do not see it.
        TestIde.removeAllServers();
    }

    @Test
    void anOldSettingsFileWithoutServersHasNothingToMigrate() throws Exception {
        TestIde.removeAllServers();
        // With no servers key there is no host to migrate, but the old file is still deleted.
        Path servers = Files.writeString(Path.of(System.getProperty("user.home"), "metrics_servers.cfg"), "[login_password]\n");

        ServerRegistry.loadServers();
        assertEquals(0, ServerRegistry.getServerKeys().length);
        assertFalse(Files.exists(servers));
    }
}
