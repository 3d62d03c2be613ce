/*
 * Sends datasource events to every registered server every 90 seconds. Events come from two
 * places: each server's in-memory queue and an encrypted JSON file on disk that holds events not
 * yet delivered. Queued events go out in one request. If that request fails, they are appended to
 * the file. The file is then worked down 50 events per run, and the rest is written back. start
 * must be called once for the schedule to exist.
 */
package kz.zalvivo.plugins.metrics.actions;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.configs.ServerConfigImpl;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.update.AesCipher;
import kz.zalvivo.plugins.metrics.update.JsonUtils;

/**
 * Класс для выполнения действий с запросами к данным в базе данных
 * Execute Events
 */
public final class DataBaseActions {
    /**
     * The largest number of file-stored events sent in one run for one server.
     */
    private static final int BATCH_SIZE = 50;

    private DataBaseActions() {
        throw new UnsupportedOperationException("DataBaseActions class cannot be instantiated! - UtilityClass");
    }

    public static void start() {
        scheduleSync();
    }

    private static void scheduleSync() {
        // With a fixed delay, the first run comes 90 seconds after start, and each later run
        // begins 90 seconds after the previous one ends, so runs never overlap.
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                DataBaseActions::syncDatabases,
                90L,
                90L,
                TimeUnit.SECONDS
        );
    }

    private static void syncDatabases() {
        for (ServerConfig server : ServerRegistry.getAllServers()) {
            Queue<DatasourceEvent> queue = server.getDatasourceEvents();
            File file = server.getDbFile(false);
            // A server is skipped when it has nothing queued and its file is empty, so no request
            // is made for it.
            if (queue.isEmpty() && file.length() == 0)
                continue;

            try {
                // Queue events go first. When their send fails, the thrown IOException skips the
                // file step for this server in this run; the failed events have already been added
                // to the file, and the file is sent on a later run.
                sendQueueEvents(queue, server);
                sendFileEvents(file, server);

            } catch (Exception e) {
                ZalviVoMetrics.log.error("Error processing datasource events: ", e);
            }
        }
    }

    private static void sendQueueEvents(Queue<DatasourceEvent> queue, ServerConfig server) throws IOException {
        List<DatasourceEvent> currentEvents = new ArrayList<>();
        try {
            // Drains the queue into a local list, so the events leave the shared queue before the
            // request is made.
            while (!server.getDatasourceEvents().isEmpty())
                currentEvents.add(queue.poll());

            if (!currentEvents.isEmpty())
                ApiClient.sendEventsToServer(server, currentEvents, ServerConfigImpl.DATASOURCE_PATH);

        } catch (Exception e) {
            // The drained events are no longer in the queue, so on failure they are saved to the
            // file to be resent later in batches of BATCH_SIZE.
            appendEventsToFile(server.getDbFile(false), currentEvents);
            throw new IOException("Failed to process queue events: ", e);
        }
    }

    private static void sendFileEvents(File file, ServerConfig server) throws IOException {
        List<DatasourceEvent> events = new ArrayList<>(readEventsFromFile(file));
        try {
            // With 120 events in the file, the batch is the first 50; after a successful send, 70
            // are left and written back by the finally block. The next runs send 50 and then 20.
            List<DatasourceEvent> batch = events.subList(0, Math.min(events.size(), BATCH_SIZE));
            if (!batch.isEmpty()) {
                ApiClient.sendEventsToServer(server, batch, ServerConfigImpl.DATASOURCE_PATH);
                events.removeAll(batch);
            }
        } catch (Exception e) {
            throw new IOException("Failed to process file queue events: ", e);
        } finally {
            // Once the file has been read, it is rewritten with whatever remains. After a failed
            // send, events still holds the full list; a file that cannot be read is left as it is.
            writeEventsToFile(events, file);
        }
    }

    public static List<DatasourceEvent> readEventsFromFile(File path) throws IOException {
        List<DatasourceEvent> events = new ArrayList<>();
        if (path.exists()) {
            try (Reader reader = Files.newBufferedReader(path.toPath())) {
                // The buffer is sized to the file length, and the whole content is taken as one
                // encrypted string.
                char[] buffer = new char[(int) path.length()];
                reader.read(buffer);
                String encryptedData = new String(buffer);
                String decryptedData = AesCipher.decrypt(encryptedData);
                DatasourceEvent[] array = JsonUtils.fromJson(decryptedData, DatasourceEvent[].class);
                // A null parse result leaves the list empty instead of failing.
                if (array != null) {
                    Collections.addAll(events, array);
                }
            } catch (Exception e) {
                // Any read, decryption or parse failure is reported as an IOException, so callers
                // handle a damaged file the same way as an I/O error.
                throw new IOException("Error while decrypting data", e);
            }
        }
        return events;
    }

    public static void writeEventsToFile(List<DatasourceEvent> events, File path) throws IOException {
        // The writer replaces the file contents, so the whole list must be passed in, not only new
        // events.
        try (Writer writer = Files.newBufferedWriter(path.toPath(), StandardCharsets.UTF_8)) {
            String encryptedJsonArray = AesCipher.encrypt(JsonUtils.toJson(events));
            writer.write(encryptedJsonArray);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void appendEventsToFile(File file, List<DatasourceEvent> events) {
        if (file == null || events == null) {
            throw new IllegalArgumentException("File or heartbeat list is null");
        }
        try {
            // Read, merge and write back. If the existing file cannot be read, the error is only
            // logged, and the given events are not stored by this call.
            List<DatasourceEvent> allEvents = readEventsFromFile(file);
            allEvents.addAll(events);
            writeEventsToFile(allEvents, file);
        } catch (IOException e) {
            ZalviVoMetrics.log.error("Error while adding object to file", e);
        }
    }

}
