/*
 * Checks the plugin update flow and the version helpers. The update test serves a zip holding one
 * jar and raises the version the server advertises. It expects the offer dialog, then a restart
 * prompt after the download, with the jar unpacked under the plugins path.
 */
package kz.zalvivo.plugins.metrics.utils;

import com.intellij.openapi.application.PathManager;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.clients.ApiClient;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginUtilsTest {

    @Test
    void aNewerVersionOnTheServerOffersTheUpdateWhichInstalls() throws Exception {
        // plugin.zip in the test root is what the download is expected to return; its jar holds
        // three bytes that the test never reads.
        try (OutputStream out = Files.newOutputStream(TestIde.ROOT.resolve("plugin.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("zalvivo-metrics/lib/zalvivo-metrics.jar"));
            zip.write(new byte[]{1, 2, 3});
        }
        // v1.0.1 is advertised only inside this try, and the finally block puts 1.0.0 back, so no
        // other test sees an update.
        TestIde.editServerConfig(config -> config.addProperty("pluginVersion", "v1.0.1"));
        try {
            assertEquals(List.of("New version available"), TestIde.closingDialogs(1, () -> {
                PluginUtils.checkForUpdates(TestIde.URL);
                return null;
            }));
            assertEquals(List.of("Restart Required"), TestIde.closingDialogs(1, () -> {
                ApiClient.getLatestPluginFromMetricsServer(TestIde.URL + "/v1/jetbrains-plugin/download");
                return null;
            }));
            assertTrue(Files.exists(Path.of(PathManager.getPluginsPath(), "zalvivo-metrics-plugin", "zalvivo-metrics", "lib", "zalvivo-metrics.jar")));
        } finally {
            TestIde.editServerConfig(config -> config.addProperty("pluginVersion", "1.0.0"));
        }
    }

    @Test
    void versionsCompareByNumberAndMissingPartsCountAsZero() {
        // Parts compare as numbers, so 10 is greater than 9 even though it sorts first as text.
        assertTrue(PluginUtils.compareVersions("1.2.10", "1.2.9") > 0);
        assertTrue(PluginUtils.compareVersions("1.9", "1.10.0") < 0);
        // In 2.0 against 2.0.0 the missing third part counts as 0, so the two are equal.
        assertEquals(0, PluginUtils.compareVersions("2.0", "2.0.0"));
        // Only the dotted number is taken from the surrounding text.
        assertEquals("1.4.2", PluginUtils.extractVersion("release-1.4.2-beta"));
    }
}
