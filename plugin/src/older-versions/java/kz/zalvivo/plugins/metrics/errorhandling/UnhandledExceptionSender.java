package kz.zalvivo.plugins.metrics.errorhandling;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.datasource.ServerRegistry;
import kz.zalvivo.plugins.metrics.utils.CipherUtil;
import kz.zalvivo.plugins.metrics.utils.EventSerializer;
import kz.zalvivo.plugins.metrics.models.UnhandledPluginExceptionDto;
import kz.zalvivo.plugins.metrics.servers.MetricsConfig;

/**
 * Handles sending unhandled exceptions to the server in batches.
 */
public class UnhandledExceptionSender {
  /**
   * List of unhandled exceptions to be sent.
   */
  private static final AtomicReference<List<UnhandledPluginExceptionDto>> pendingExceptions = new AtomicReference<>(new CopyOnWriteArrayList<>());

  private UnhandledExceptionSender() {
    throw new UnsupportedOperationException(
            "ExceptionActions class cannot be instantiated! - " + "UtilityClass");
  }

  /**
   * Starts the scheduled task for sending unhandled exceptions.
   */
  public static void start() {
    scheduleFlush();
  }

  /**
   * Schedules the flush of pending exceptions to be sent.
   */
  public static void scheduleFlush() {
    Runnable exceptionSenderTask = UnhandledExceptionSender::flush;
    ScheduledExecutorService scheduledExecutor = AppExecutorUtil.getAppScheduledExecutorService();
    long delay = 120L; // in seconds
    // With a fixed delay, each run starts 120 s after the previous run finishes, so a slow send
    // never overlaps the next flush. The first run also waits 120 s.
    scheduledExecutor.scheduleWithFixedDelay(exceptionSenderTask, delay, delay, TimeUnit.SECONDS);
  }

  public static void enqueue(UnhandledPluginExceptionDto dto) {
      pendingExceptions.get().add(dto);
  }

  /**
   * Flushes the pending exceptions, sending them to the server.
   */
  public static void flush() {
    // The swap hands this run its own snapshot, while new enqueue calls add to the fresh list for
    // the next run.
    List<UnhandledPluginExceptionDto> fullPendingExceptions = pendingExceptions.getAndSet(new CopyOnWriteArrayList<>());

    // Every registered server gets the same snapshot. A failure for one server does not stop the
    // others.
    for (MetricsConfig zalvivoMetricsInstance : ServerRegistry.all()) {
      try {
        // no queued exceptions in the file
        if (zalvivoMetricsInstance.getErrorQueueFile(false).length() == 0L && hasItems(fullPendingExceptions)) {
          // The queue file is empty, so the in-memory items are sent directly and the file path is
          // skipped.
          sendBatch(zalvivoMetricsInstance, fullPendingExceptions, " /error-handling");
          continue;
        }

        // some queued exceptions in the file
        if (zalvivoMetricsInstance.getErrorQueueFile(false).length() != 0L) {
          // Queued file items are merged with the in-memory snapshot, and at most one batch is
          // sent per run.
          flushQueue(zalvivoMetricsInstance, fullPendingExceptions);
        }
      } catch (Exception error) {
        // Any failure for this server appends the whole in-memory snapshot to its queue file for a
        // later run.
        ExceptionFileStore.appendToFile(zalvivoMetricsInstance.getErrorQueueFile(false), fullPendingExceptions);
      }
    }
  }

  public static void flushQueue(MetricsConfig zalvivoMetricsInstance, List<UnhandledPluginExceptionDto> unhandledPluginException)
          throws IOException, NoSuchPaddingException, IllegalBlockSizeException,
          NoSuchAlgorithmException, BadPaddingException, InvalidKeyException, InterruptedException {

    List<UnhandledPluginExceptionDto> fileExceptions = ExceptionFileStore.readFromFile(zalvivoMetricsInstance.getErrorQueueFile(false));
    fileExceptions.addAll(unhandledPluginException);
    int batchSize = 20;
    // With 45 items, 20 are sent and 25 are written back. With 7 items, all 7 are sent and the
    // file is cleared.
    int exceptionsToSend = Math.min(batchSize, fileExceptions.size());
    List<UnhandledPluginExceptionDto> batchToSend = fileExceptions.subList(0, exceptionsToSend);
    sendBatch(zalvivoMetricsInstance, batchToSend, "/error-handling/from-queue");
    // A short batch means everything read from the file went out, so the file is cleared instead
    // of rewritten.
    if (exceptionsToSend < batchSize) {
      ZalviVoMetrics.clearFile(zalvivoMetricsInstance.getErrorQueueFile(false));
    } else {
      fileExceptions.removeAll(batchToSend);
      // The remaining items are re-encrypted and replace the file contents.
      ExceptionFileStore.writeToFile(fileExceptions, zalvivoMetricsInstance.getErrorQueueFile(false));
    }
  }

  public static void sendBatch(MetricsConfig zalvivoMetricsInstance, List<UnhandledPluginExceptionDto> exceptions, String urlEndpoint)
          throws NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException,
          BadPaddingException, InvalidKeyException, IOException, InterruptedException {

    // The payload is serialized first and then encrypted, so the server always receives
    // ciphertext.
    String serializedEvent = EventSerializer.serialize(exceptions);
    String cipheredEvent = CipherUtil.encrypt(serializedEvent);
    ApiClient.sendJsonStringToServer(zalvivoMetricsInstance, cipheredEvent, urlEndpoint);
  }

  /**
   * A null list and an empty list are treated the same.
   */
  private static boolean hasItems(List<UnhandledPluginExceptionDto> fullPendingExceptions) {
    return fullPendingExceptions != null && !fullPendingExceptions.isEmpty();
  }
}
