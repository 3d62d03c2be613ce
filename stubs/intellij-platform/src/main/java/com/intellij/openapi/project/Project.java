// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.standin.ServiceStore;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.util.*;

/** An open folder; opened through {@link ProjectManager#openProject(Path)}. */
public final class Project {
    private final Path basePath;
    private final MessageBus messageBus = new MessageBus(ApplicationManager.getApplication().getMessageBus());
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private volatile boolean initialized;
    private volatile boolean disposed;

    Project(Path basePath) { this.basePath = basePath.toAbsolutePath().normalize(); }

    public String getName() {
        return basePath.getFileName() == null ? basePath.toString() : basePath.getFileName().toString();
    }

    public String getBasePath() { return basePath.toString().replace('\\', '/'); }

    /** Creates the project service once (constructor taking the Project, or no-arg) and loads its saved state. */
    public <T> T getService(Class<T> serviceClass) {
        synchronized (services) {
            if (disposed) {
                throw new IllegalStateException("Project " + getName() + " is already disposed");
            }
            Object service = services.get(serviceClass);
            if (service == null) {
                service = ServiceStore.createComponent(serviceClass, this, Project.class, ServiceStore.projectDir(this));
                services.put(serviceClass, service);
            }
            return serviceClass.cast(service);
        }
    }

    public MessageBus getMessageBus() { return messageBus; }
    public boolean isDisposed() { return disposed; }
    public boolean isInitialized() { return initialized && !disposed; }
    void markInitialized() { initialized = true; }

    /** Saves the project's state, disposes its Disposable services (newest first) and its message bus. */
    void dispose() {
        ServiceStore.saveAndForget(ServiceStore.projectDir(this));
        List<Object> created;
        synchronized (services) {
            disposed = true;
            created = new ArrayList<>(services.values());
            services.clear();
        }
        for (int i = created.size() - 1; i >= 0; i--) {
            if (created.get(i) instanceof Disposable disposable) {
                try {
                    Disposer.dispose(disposable);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        messageBus.dispose();
    }

    @Override
    public String toString() { return "Project(" + getName() + ", " + getBasePath() + ")"; }
}
