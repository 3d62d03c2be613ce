/*
 * Sends execution events from shared storage to each registered server every 90 seconds. Each run
 * takes at most 50 events per server off the front of that server's stored list and puts the rest
 * back. On a failed send, the batch is handed back to the storage and a warning is logged. No
 * exception leaves a run, so one failing server does not stop the others.
 */
package kz.zalvivo.plugins.metrics.actions;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.ExecutionEventDto;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsExecutionEventsStorage;

/**
 * Класс для запросов на отправку Execution events
 * Activities Track
 */
public class ExecutionActions {
    public static final String EXECUTION_EVENTS_PATH = "/v1/execution-events";
    private static final int BATCH_SIZE = 50;

    private ExecutionActions() {
        throw new UnsupportedOperationException("ExecutionActions class cannot be instantiated! - UtilityClass");
    }

    public static void start() {
        scheduleSync();
    }

    private static void scheduleSync() {
        // The first run is 90 seconds after start, and each next run comes 90 seconds after the
        // previous one ends.
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                ExecutionActions::syncExecutionEvents,
                90L,
                90L,
                TimeUnit.SECONDS
        );
    }

    private static void syncExecutionEvents() {
        for (ServerConfig server : ServerRegistry.getAllServers()) {
            List<ExecutionEventDto> currentEvents = drainExecutionEvents(server.getServerKey());
            sendExecutionEvents(server, currentEvents);
        }
    }

    /**
     * Извлекает события выполнения из очереди.
     *
     * @param serverKey Индивидуальный ключ сервера
     * @return Список событий выполнения
     */
    private static List<ExecutionEventDto> drainExecutionEvents(String serverKey) {
        ZalviVoMetricsExecutionEventsStorage storage = ZalviVoMetricsExecutionEventsStorage.getInstance();
        List<ExecutionEventDto> currentEvents = storage.getExecutionEventsQueue(serverKey);
        if (currentEvents.isEmpty())
            return List.of();

        // With 120 stored events, events holds the first 50 and remainingEvents the other 70. The
        // key's queue is then removed and refilled with those 70, so only the 50 in flight are out
        // of storage.
        List<ExecutionEventDto> events = currentEvents.stream().limit(BATCH_SIZE).collect(Collectors.toList());
        List<ExecutionEventDto> remainingEvents = currentEvents.subList(events.size(), currentEvents.size());

        storage.removeExecutionEventsQueue(serverKey);
        storage.addExecutionEventsToServerQueue(serverKey, remainingEvents);
        return events;
    }

    private static void sendExecutionEvents(ServerConfig server, List<ExecutionEventDto> events) {
        if (events.isEmpty()) {
            return;
        }

        try {
            ApiClient.sendEventsToServer(server, events, EXECUTION_EVENTS_PATH);
        } catch (Exception e) {
            // The failed batch goes back to the storage through
            // addBatchExecutionEventsToHeaderQueue, so it can be sent on a later run.
            returnEventsToQueue(server.getServerKey(), events);
        }
    }

    private static void returnEventsToQueue(String serverKey, List<ExecutionEventDto> events) {
        ZalviVoMetricsExecutionEventsStorage.getInstance().addBatchExecutionEventsToHeaderQueue(serverKey, events);
        ZalviVoMetrics.log.warn("Failed to send execution events to server: {}. Returning to queue.", serverKey);
    }

}
