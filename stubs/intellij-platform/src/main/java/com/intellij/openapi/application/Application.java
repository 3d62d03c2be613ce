// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.standin.ServiceStore;
import com.intellij.util.messages.MessageBus;

import java.awt.*;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public final class Application {
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final MessageBus messageBus = new MessageBus(null);
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ApplicationImpl pooled thread " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    Application() {}

    /** Creates the service once (no-arg constructor or one taking the Application) and loads its saved state. */
    public <T> T getService(Class<T> serviceClass) {
        synchronized (services) {
            Object service = services.get(serviceClass);
            if (service == null) {
                service = ServiceStore.createComponent(serviceClass, this, Application.class, ServiceStore.configDir().resolve("options"));
                services.put(serviceClass, service);
            }
            return serviceClass.cast(service);
        }
    }

    public MessageBus getMessageBus() { return messageBus; }
    public void invokeLater(Runnable runnable) { EventQueue.invokeLater(runnable); }

    public void invokeAndWait(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /** Runs on a pooled (daemon) thread; a failure is printed as well as kept in the Future. */
    public Future<?> executeOnPooledThread(Runnable runnable) {
        return pool.submit(() -> {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
                throw e;
            }
        });
    }

    public void runReadAction(Runnable runnable) { runnable.run(); }
    public <T> T runReadAction(Computable<T> computable) { return computable.compute(); }

    /** True while a window of this application is focused, or when no window is showing (headless, tests). */
    public boolean isActive() {
        if (GraphicsEnvironment.isHeadless()) {
            return true;
        }
        boolean anyShowing = false;
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                anyShowing = true;
                if (window.isActive()) {
                    return true;
                }
            }
        }
        return !anyShowing;
    }

    /** Saves every persisted state whose content changed. */
    public void saveAll() { ServiceStore.saveAll(); }

    /** The stand-in saves its state and asks the user to start it again; it does not exit the JVM. */
    public void restart() {
        saveAll();
        System.err.println("[stand-in] Restart requested: state saved; start the stand-in IDE again to load installed plugins.");
    }
}
