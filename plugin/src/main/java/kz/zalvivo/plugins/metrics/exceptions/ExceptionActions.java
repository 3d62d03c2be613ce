/*
 * Collects unhandled plugin exceptions in memory and sends them to every registered server every
 * 120 seconds. Recording and flushing share one class-level lock, so each flush takes the whole
 * pending list at once. Each server also has an encrypted error file with a backlog of unsent
 * exceptions. When that file has content, it is merged with the new exceptions and sent 20 at a
 * time. When a send fails, the new exceptions are appended to the file.
 */
package kz.zalvivo.plugins.metrics.exceptions;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.UnhandledPluginExceptionDto;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.update.AesCipher;
import kz.zalvivo.plugins.metrics.update.JsonUtils;

/**
 * Класс для выполнения действий с исключениями
 * Handle Exceptions
 */
public class ExceptionActions {
    /**
     * The pending list is replaced with a fresh one on each flush. recordException adds only while
     * holding the class lock.
     */
    private static final AtomicReference<List<UnhandledPluginExceptionDto>> pendingExceptions = new AtomicReference<>(new CopyOnWriteArrayList<>());

    private ExceptionActions() {
        throw new UnsupportedOperationException("ExceptionActions class cannot be instantiated! - UtilityClass");
    }

    public static void start() {
        scheduleFlush();
    }

    public static void scheduleFlush() {
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                ExceptionActions::flushExceptions, 120, 120, TimeUnit.SECONDS);
    }

    public static synchronized void recordException(UnhandledPluginExceptionDto dto) {
        pendingExceptions.get().add(dto);
    }

    public static void flushExceptions() {
        List<UnhandledPluginExceptionDto> currentExceptions;
        // Under the lock of recordException, so no exception is added to the list after the swap.
        synchronized (ExceptionActions.class) {
            currentExceptions = pendingExceptions.getAndSet(new CopyOnWriteArrayList<>());
        }
        for (ServerConfig serverConfig : ServerRegistry.getAllServers()) {
            try {
                // Three cases: an empty file with new exceptions posts them directly; a file with
                // content goes through flushServerQueue, which also takes the new exceptions; an
                // empty file with no new exceptions sends nothing. The same list goes to every
                // server.
                if (serverConfig.getErrorFile(false).length() == 0 && hasExceptions(currentExceptions)) {
                    sendExceptions(serverConfig, currentExceptions, "/error-handling");
                } else if (serverConfig.getErrorFile(false).length() != 0) {
                    flushServerQueue(serverConfig, currentExceptions);
                }
            } catch (Exception e) {
                // Any failure for this server appends the whole new batch to its error file, so it
                // is sent later from the queue path.
                ExceptionFileActionManager.appendToFile(serverConfig.getErrorFile(false), currentExceptions);
            }
        }
    }

    public static void flushServerQueue(ServerConfig serverConfig, List<UnhandledPluginExceptionDto> currentExceptions) throws IOException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException, InterruptedException {
        List<UnhandledPluginExceptionDto> allExceptions = ExceptionFileActionManager.readFromFile(serverConfig.getErrorFile(false));
        allExceptions.addAll(currentExceptions);
        // With 30 stored and 5 new, 35 are merged, the first 20 are sent, and 15 are written back.
        // With 12 in total, all 12 are sent and the file is cleared. A send failure throws before
        // the file is changed.
        int batchSize = Math.min(20, allExceptions.size());
        List<UnhandledPluginExceptionDto> sublist = allExceptions.subList(0, batchSize);
        sendExceptions(serverConfig, sublist, "/error-handling/from-queue");
        if (batchSize < 20) {
            ZalviVoMetrics.clearFile(serverConfig.getErrorFile(false));
        } else {
            allExceptions.removeAll(sublist);
            ExceptionFileActionManager.writeToFile(allExceptions, serverConfig.getErrorFile(false));
        }
    }

    public static void sendExceptions(ServerConfig serverConfig, List<UnhandledPluginExceptionDto> exceptions, String endPoint) throws NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException, IOException, InterruptedException {
        // The exception list is serialized to JSON and encrypted before it is posted to the given
        // endpoint.
        ApiClient.sendJsonStringToServer(serverConfig, AesCipher.encrypt(JsonUtils.toJson(exceptions)), endPoint);
    }

    private static boolean hasExceptions(List<UnhandledPluginExceptionDto> exceptions) {
        return exceptions != null && !exceptions.isEmpty();
    }

}
