package kz.zalvivo.plugins.metrics.configs;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.models.events.ZalvivoMetricsEvent;
import lombok.Getter;

@Getter
public abstract class AbstractEventServerSettings<T extends ZalvivoMetricsEvent> extends LoginPasswordSettings {

    private final Queue<T> eventQueue = new ConcurrentLinkedQueue<>();

    protected AbstractEventServerSettings(String domain) {
        super(domain);
    }

    /**
     * Возвращает файл очереди метрик.
     *
     * @return файл очереди метрик
     */
    @Override
    public File getQueueFile(boolean internal) {
        // The subclass prefix keeps each event type in its own queue file.
        return super.getQueueFile(internal, getFileEventPrefix());
    }

    /**
     * Префикс файла событий
     */
    public abstract String getFileEventPrefix();

    /**
     * Добавляет событие в очередь
     *
     * @param event событие
     */
    public void appendEvent(T event) {
        // Unbounded and never blocks; a null event throws NullPointerException.
        eventQueue.add(event);
    }

    /**
     * Возвращает ссылку на api для синхронизации событий
     *
     * @return ссылка
     */
    public abstract String getApiUrlWithoutHost();

    /**
     * Отправляет события на сервер
     *
     * @param events события для синхронизации
     * @throws Exception ошибки
     */
    public void sendEventsToServer(List<T> events) throws Exception {
        ApiClient.sendEventsToServer(this, events, getApiUrlWithoutHost());
    }
}
