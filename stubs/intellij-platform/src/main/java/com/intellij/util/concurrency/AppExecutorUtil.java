// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.util.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppExecutorUtil {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "AppScheduledExecutor-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private AppExecutorUtil() {}

    public static ScheduledExecutorService getAppScheduledExecutorService() { return SCHEDULER; }
}
