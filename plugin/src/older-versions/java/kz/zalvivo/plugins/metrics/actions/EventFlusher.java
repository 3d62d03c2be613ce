/*
 * Sends queued datasource events to every registered server on a fixed schedule. Each run drains a
 * server's in-memory queue first, then sends one batch from that server's encrypted db queue file.
 * Events whose send fails are kept in that file, which later runs consume oldest first, up to
 * MAX_BATCH_SIZE at a time, rewriting the whole encrypted JSON array on each change.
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
import kz.zalvivo.plugins.metrics.datasource.ServerRegistry;
import kz.zalvivo.plugins.metrics.utils.CipherUtil;
import kz.zalvivo.plugins.metrics.utils.EventSerializer;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;
import kz.zalvivo.plugins.metrics.servers.FileMetricsConfig;
import kz.zalvivo.plugins.metrics.servers.MetricsConfig;

public final class EventFlusher {

    private static final int MAX_BATCH_SIZE = 50;

    private EventFlusher() {
        throw new UnsupportedOperationException("DataBaseActions class cannot be instantiated! - UtilityClass");
    }

    

    /**
     * Each call schedules another repeating task, so it is meant to be called once.
     */
    public static void start() {
        scheduleFlush();
    }

    private static void scheduleFlush() {
        // The first run comes 90 seconds after start and each later run 90 seconds after the
        // previous one ends, so runs never overlap.
        AppExecutorUtil.getAppScheduledExecutorService()
                .scheduleWithFixedDelay(
                        EventFlusher::flushAll,
                        90,
                        90,
                        TimeUnit.SECONDS
                );
    }

    private static void flushAll() {
        for (MetricsConfig config : ServerRegistry.all()) {
            Queue<DatasourceEvent> queue = config.getDatasourceEvents();
            File file = config.getDbQueueFile(false);
            // A server with nothing queued in memory and an empty file is skipped without a
            // request.
            if (queue.isEmpty() && file.length() == 0L) {
                continue;
            }


            // Both sends share one try, so a failed in-memory send skips the file batch for this
            // run; the error is logged and the loop moves on to the next server.
            try {
                sendQueue(queue, config);
                sendFile(file, config);
            } catch (Exception e) {
                ZalviVoMetrics.log.error("Error processing datasource events: ", e);
            }
        }
    }

    /**
     * This method gets data and sends it from the queue to the server
     */
    private static void sendQueue(Queue<DatasourceEvent> queue, MetricsConfig config) throws IOException {
        // The list is declared outside the try so the catch can save whatever was already drained.
        List<DatasourceEvent> list = new ArrayList<>();
        try {
            while (!config.getDatasourceEvents().isEmpty()) {
                list.add(queue.poll());
            }

            if (!list.isEmpty()) {
                ApiClient.sendEventsToServer(config, list, FileMetricsConfig.DATASOURCE_PATH);
            }
        } catch (Exception e) {
            // Drained events are appended to the db queue file, so a failed request loses nothing
            // and sendFile retries them on a later run.
            appendEvents(config.getDbQueueFile(false), list);
            throw new IOException("Failed to process queue events: ", e);
        }
    }

    /**
     * Sends at most MAX_BATCH_SIZE stored events per run, oldest first, and the finally block
     * writes back what remains, e.g. 120 stored events leave 70. A file that cannot be read is
     * left as it is.
     */
    private static void sendFile(File file, MetricsConfig config) throws IOException {
        List<DatasourceEvent> list = new ArrayList<>(readEvents(file));
        try {

            // subList is a view of the first batch; removeAll then drops those elements from the
            // full list before the finally block writes it back.
            List<DatasourceEvent> tempList = list.subList(0, Math.min(list.size(), MAX_BATCH_SIZE));

            if (!tempList.isEmpty()) {
                ApiClient.sendEventsToServer(config, tempList, FileMetricsConfig.DATASOURCE_PATH);
                list.removeAll(tempList);
            }
        } catch (Exception e) {
            throw new IOException("Failed to process file queue events: ", e);
        } finally {
            writeEvents(list, file);
        }
    }

    public static List<DatasourceEvent> readEvents(File file) throws IOException {
        List<DatasourceEvent> datasourceEvents = new ArrayList<>();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                // The file's length in bytes bounds its character count, so one array sized by it
                // can hold the whole content.
                char[] encryptedData = new char[(int) file.length()];

                reader.read(encryptedData);

                // A missing file or a null parse result gives an empty list; any read, decrypt or
                // parse failure surfaces as an IOException.
                DatasourceEvent[] eventsArray = EventSerializer.fromJson(CipherUtil.decrypt(new String(encryptedData)), DatasourceEvent[].class);

                if (eventsArray != null) {
                    Collections.addAll(datasourceEvents, eventsArray);
                }
            } catch (Exception e) {
                throw new IOException("Error while decrypting data", e);
            }
        }
        return datasourceEvents;
    }

    public static void writeEvents(List<DatasourceEvent> datasourceEvents, File file) throws IOException {
        // The writer truncates the file, so the whole list replaces the previous content.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {

            String encryptedData = CipherUtil.encrypt(EventSerializer.toJson(datasourceEvents));

            writer.write(encryptedData);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void appendEvents(File file, List<DatasourceEvent> datasourceEvents) {
        if (file == null || datasourceEvents == null) {
            throw new IllegalArgumentException("File or heartbeat list is null");
        }

        try {
            // Stored events come first and the new ones follow, which keeps the oldest-first order
            // that sendFile relies on; failures are only logged.
            List<DatasourceEvent> storedEvents = readEvents(file);

            storedEvents.addAll(datasourceEvents);

            writeEvents(storedEvents, file);
        } catch (IOException e) {
            ZalviVoMetrics.log.error("Error while adding object to file", e);
        }
    }
}
