/*
 * Checks the metrics server for a newer plugin and carries out the update. checkForUpdates fetches
 * "<url>/v1/jetbrains-plugin/version" on a pooled thread and reduces the reply to a numeric
 * version. If that version is newer than the running one, it opens an UpdatePluginDialog on the UI
 * thread that points at ".../download". createDownloadTask returns a Progressive that streams the
 * zip into the IDE plugins directory, schedules installation for the next restart and then asks
 * whether to restart now. Any failure during download is shown as an error dialog.
 */
package kz.zalvivo.plugins.metrics.utils;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Progressive;
import com.intellij.openapi.ui.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.models.PluginVersionInfoDto;
import kz.zalvivo.plugins.metrics.ui_dialogs.UpdatePluginDialog;

public class PluginUtils {

    /**
     * The pattern captures the first run shaped like major.minor.patch, with up to 4, 3 and 3
     * digits.
     */
    private static final String VERSION_PATTERN = "(\\d{1,4}\\.\\d{1,3}\\.\\d{1,3})";
    /**
     * Holds the last dialog shown, so a repeated check does not stack a second prompt while one is
     * still visible. It is read and written only inside invokeLater, on the UI thread.
     */
    private static UpdatePluginDialog updatePluginDialog;

    private PluginUtils() {
    }

    public static void checkForUpdates(String url) {
        String baseUrl = url.concat("/v1/jetbrains-plugin");
        String currentVersion = ZalviVoMetrics.VERSION;

        // The network call runs off the UI thread, and the dialog is then sent back to the UI
        // thread through showUpdateDialog.
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    try {
                        PluginVersionInfoDto serverVersionInfo = ApiClient.getLatestVersionOfPluginFromMetricsServer(baseUrl.concat("/version"));

                        if (serverVersionInfo != null && serverVersionInfo.getVersion() != null) {
                            String serverVersion = extractVersion(serverVersionInfo.getVersion());
                            // Only a strictly newer server version triggers the prompt. An equal
                            // or older one does nothing.
                            if (serverVersion != null && compareVersions(serverVersion, currentVersion) > 0) {
                                showUpdateDialog(baseUrl.concat("/download"));
                            }
                        }
                    } catch (Exception e) {
                        // Every failure here is only logged and never shown to the user, including
                        // a non-numeric version part from compareVersions.
                        ZalviVoMetrics.log.error("Unexpected error : message - {}, class - {}", e.getMessage(), e.getClass().getName());
                    }
                }
        );
    }

    /**
     * Compares versions part by part as integers, treating a missing part as 0. For example,
     * "1.10.0" against "1.9.5" is positive because 10 > 9, and "1.2" against "1.2.0" is 0. A
     * non-numeric part throws NumberFormatException.
     */
    public static int compareVersions(String versionFromServer, String currentPluginVersion) {
        String[] parts1 = versionFromServer.split("\\.");
        String[] parts2 = currentPluginVersion.split("\\.");

        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (num1 != num2) {
                return Integer.compare(num1, num2);
            }
        }
        return 0;
    }

    private static void showUpdateDialog(String downloadUrl) {
        ApplicationManager.getApplication().invokeLater(() -> {
            // A new dialog is made only when there has been none yet or the previous one is no
            // longer visible.
            if (updatePluginDialog == null || !updatePluginDialog.isVisible()) {
                updatePluginDialog = new UpdatePluginDialog(downloadUrl);
                updatePluginDialog.show();
            }
        });
    }

    public static Progressive createDownloadTask(String downloadUrl) {
        return indicator -> {
            HttpURLConnection connection = null;
            try {
                connection = createDownloadConnection(downloadUrl);
                handleFileDownload(connection, indicator);
                // The restart prompt appears only after the download and the install scheduling
                // have both succeeded without throwing.
                promptForRestart();

            } catch (Exception e) {
                showErrorDialog("Failed to download plugin update: " + e.getMessage());
            } finally {
                // The connection is released on every path, including cancellation and errors.
                if (connection != null)
                    connection.disconnect();
            }
        };
    }

    private static HttpURLConnection createDownloadConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        // Connecting may take up to 15 seconds, and each read may wait up to 60 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.connect();
        return connection;
    }

    private static void handleFileDownload(HttpURLConnection urlConnection, ProgressIndicator indicator) throws IOException {
        int fileSize = urlConnection.getContentLength();
        // getContentLength returns -1 when the size is unknown. In that case the bar is
        // indeterminate and no fraction is set.
        indicator.setIndeterminate(fileSize == -1);
        // The download always goes to "plugin.zip" directly under the plugins path, and each run
        // overwrites the previous file.
        Path zipPath = Path.of(PathManager.getPluginsPath(), "plugin.zip");
        try (InputStream inputStream = urlConnection.getInputStream();
             OutputStream outputStream = Files.newOutputStream(zipPath)) {
            byte[] buffer = new byte[16384];
            long totalBytesRead = 0;
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                updateProgress(indicator, fileSize, totalBytesRead);
                if (!indicator.isIndeterminate()) {
                    indicator.setFraction((double) totalBytesRead / fileSize);
                }
                // Cancellation is checked after each chunk of up to 16384 bytes. The thrown
                // InterruptedIOException reaches the task's catch, which shows "Failed to download
                // plugin update: Download canceled by user".
                if (indicator.isCanceled()) {
                    throw new InterruptedIOException("Download canceled by user");
                }
            }
        }
        // Installation starts only after the try block has closed both streams, so the zip on disk
        // is complete.
        installWithRestart(zipPath, Path.of(PathManager.getPluginsPath()));
    }

    public static void installWithRestart(Path zipPath, Path pluginsPath) throws IOException {
        // The running plugin is looked up by its id. Without it there is nothing to replace, so
        // the update stops with an IOException.
        IdeaPluginDescriptor descriptor =
                PluginManagerCore.getPlugin(PluginId.getId("kz.zalvivo.intellij.plugin"));

        if (descriptor == null) {
            throw new IOException("Can't load plugin descriptor");
        }

        Path targetPath = Paths.get(pluginsPath.toString(), "zalvivo-metrics-plugin");

        // installAfterRestart runs on the UI thread and this method waits for it. Because the
        // lambda cannot throw a checked IOException, it wraps it in a RuntimeException.
        ApplicationManager.getApplication().invokeAndWait(() -> {
            try {
                PluginInstaller.installAfterRestart(descriptor, zipPath, targetPath, true);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Progress is reported only when the size is known and positive. For example, 8192 of 16384
     * bytes sets 0.5 and the text "Downloading ... 50%".
     */
    private static void updateProgress(ProgressIndicator indicator, int fileSize, long totalBytesRead) {
        if (fileSize > 0) {
            double progress = (double) totalBytesRead / fileSize;
            indicator.setFraction(progress);
            indicator.setText("Downloading ... " + (int) (progress * 100) + "%");
        }
    }

    private static void promptForRestart() {
        ApplicationManager.getApplication().invokeLater(() -> {
            int result = Messages.showYesNoDialog(
                    "Plugin update installed successfully. Restart IDE to apply changes?",
                    "Restart Required",
                    Messages.getQuestionIcon()
            );
            // The IDE restarts only on Yes. Otherwise the update waits for the next restart.
            if (result == Messages.YES) {
                ApplicationManager.getApplication().restart();
            }
        });
    }

    private static void showErrorDialog(String message) {
        ApplicationManager.getApplication().invokeLater(() ->
                Messages.showErrorDialog(message, "Plugin Update Error")
        );
    }

    /**
     * Returns the first version-like run in the text, for example "2.3.15" from "v2.3.15-beta", or
     * null if nothing matches.
     */
    public static String extractVersion(String version) {
        Matcher matcher = Pattern.compile(VERSION_PATTERN).matcher(version);
        return matcher.find() ? matcher.group(1) : null;
    }
}
