/*
 * Keeps per-host queues of execution events in application-level state that the IDE persists. Each
 * event is turned into JSON and run through AesCipher.encrypt before it is stored as a string, and
 * reading reverses both steps. All queues live in one map, keyed by host or domain, that every
 * caller of the service shares; loadState replaces that whole map. Single adds append to the end
 * of a queue, while the batch method puts new events in front of the stored ones. Failed events
 * are logged and dropped rather than thrown.
 */
package kz.zalvivo.plugins.metrics.storage;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.update.AesCipher;
import kz.zalvivo.plugins.metrics.update.JsonUtils;
import kz.zalvivo.plugins.metrics.models.ExecutionEventDto;

import org.jetbrains.annotations.NotNull;

@Service
@State(
        name = "ZalviVoMetricsExecutionEventsStorage",
        storages = @Storage("ZalviVoMetricsExecutionEventsStorage.xml")
)
public final class ZalviVoMetricsExecutionEventsStorage implements PersistentStateComponent<ZalviVoMetricsExecutionEventsStorage.ExecutionEventsState> {

    public static class ExecutionEventsState {
        /**
         * Public and mutable so the state serializer can read and write it. Each value holds
         * encrypted event strings in queue order.
         */
        public Map<String, List<String>> queues = new HashMap<>();
    }

    private ExecutionEventsState state = new ExecutionEventsState();

    @Override
    public ExecutionEventsState getState() {
        return state;
    }

    @Override
    public void loadState(@NotNull ExecutionEventsState state) {
        // This swaps out the whole map, so a list taken from the previous state no longer belongs
        // to what gets persisted.
        this.state = state;
    }

    public static ZalviVoMetricsExecutionEventsStorage getInstance() {
        return ApplicationManager.getApplication().getService(ZalviVoMetricsExecutionEventsStorage.class);
    }

    /**
     * A failing event does not stop the loop, because the single-event add catches its own
     * exceptions.
     */
    public void addExecutionEventsToServerQueue(String host, List<ExecutionEventDto> events) {
        for (ExecutionEventDto event : events) {
            addExecutionEventToServerQueue(host, event);
        }
    }

    public void addExecutionEventToServerQueue(String host, ExecutionEventDto event) {
        try {
            getOrCreateExecutionEventsQueue(host)
                    .add(AesCipher.encrypt(JsonUtils.toJson(event)));
        } catch (Exception e) {
            // The event is lost here and the queue stays as it was.
            ZalviVoMetrics.log.error("Failed to add execution event to server {} queue: {}", host, e.getMessage(), e);
        }
    }

    /**
     * Builds a new list and does not create a queue entry for an unknown host; that case yields an
     * empty list.
     */
    public List<ExecutionEventDto> getExecutionEventsQueue(String host) {
        var encrypted = getEncryptedExecutionEventsQueue(host);
        return encrypted.stream()
                .map(e -> {
                    try {
                        return JsonUtils.GSON.fromJson(AesCipher.decrypt(e), ExecutionEventDto.class);
                    } catch (Exception ex) {
                        ZalviVoMetrics.log.warn("Failed to decrypt execution event for server: {}", host);
                        // Entries that fail to decrypt or parse are skipped, so the result can be
                        // shorter than the stored queue.
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * New events go in front: a stored queue [a, b] plus the batch [x, y] becomes [x, y, a, b].
     * Events that fail to encrypt are left out of the batch.
     */
    public void addBatchExecutionEventsToHeaderQueue(String domain, List<ExecutionEventDto> executionEvents) {
        var queueRef = getOrCreateExecutionEventsQueue(domain);
        var preparedEvents = new ArrayList<String>(executionEvents.size());
        for (var ee : executionEvents) {
            try {
                preparedEvents.add(AesCipher.encrypt(JsonUtils.toJson(ee)));
            } catch (Exception e) {
                ZalviVoMetrics.log.error("Failed to encrypt execution event for domain {}: {}", domain, e.getMessage());
            }
        }
        var newQueue = new ArrayList<String>(preparedEvents.size() + queueRef.size());
        newQueue.addAll(preparedEvents);
        newQueue.addAll(queueRef);
        // The list is replaced rather than changed in place, so a reference to the old list will
        // not see the merged queue.
        state.queues.put(domain, newQueue);
    }

    private Map<String, List<String>> getEncryptedExecutionEventsQueues() {
        return state.queues;
    }

    private List<String> getEncryptedExecutionEventsQueue(String host) {
        // The immutable empty default is safe here only because this path is read-only.
        return getEncryptedExecutionEventsQueues().getOrDefault(host, Collections.emptyList());
    }

    private List<String> getOrCreateExecutionEventsQueue(String host) {
        return state.queues.computeIfAbsent(host, k -> new ArrayList<>());
    }

    /**
     * Does nothing if the host has no queue.
     */
    public void removeExecutionEventsQueue(String host) {
        getEncryptedExecutionEventsQueues().remove(host);
    }
}
