// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.standin;

import com.google.gson.*;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.xmlb.annotations.Transient;

import java.io.IOException;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Creates services and keeps the state of {@link PersistentStateComponent}s as JSON under the
 * config folder: {@code options/X.json} for {@code @Storage("X.xml")}, one member per
 * {@code @State} name (project components under {@link #projectDir}). A state is written when its
 * JSON changed: checked every 2 seconds, on {@link #saveAll()} and at JVM exit.
 */
public final class ServiceStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) { return field.getAnnotation(Transient.class) != null; }

        @Override
        public boolean shouldSkipClass(Class<?> type) { return false; }
    }).create();
    private static final List<Tracked> TRACKED = new ArrayList<>();
    private static boolean started;

    private record Tracked(PersistentStateComponent<?> component, Path file, String name, String[] lastJson) {}
    private ServiceStore() {}

    public static Path configDir() { return Path.of(PathManager.getConfigPath()); }

    /** The folder holding one project's saved state and properties. */
    public static Path projectDir(Project project) {
        String id = project.getName() + "." + Integer.toHexString(String.valueOf(project.getBasePath()).hashCode());
        return configDir().resolve("projects").resolve(id);
    }

    /** Creates an instance through a constructor taking the owner, else the no-arg one. */
    public static <T> T newInstance(Class<T> type, Object owner, Class<?> ownerType) {
        try {
            Constructor<T> constructor;
            try {
                constructor = type.getDeclaredConstructor(ownerType);
            } catch (NoSuchMethodException e) {
                constructor = type.getDeclaredConstructor();
            }
            constructor.setAccessible(true);
            return constructor.getParameterCount() == 0 ? constructor.newInstance() : constructor.newInstance(owner);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException("Cannot create " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /** Creates a service; a persistent one gets its saved state (from {@code stateDir}) through loadState. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T createComponent(Class<T> type, Object owner, Class<?> ownerType, Path stateDir) {
        T service = newInstance(type, owner, ownerType);
        State state = type.getAnnotation(State.class);
        if (!(service instanceof PersistentStateComponent component) || state == null) {
            return service;
        }
        String storage = state.storages().length > 0 ? state.storages()[0].value() : "other.xml";
        Tracked tracked = new Tracked(component, stateDir.resolve(storage.replaceFirst("\\.xml$", "") + ".json"), state.name(), new String[1]);
        JsonElement saved = readJson(tracked.file).get(tracked.name);
        if (saved != null && !saved.isJsonNull()) {
            Object loaded = GSON.fromJson(saved, stateType(type));
            if (loaded != null) {
                component.loadState(loaded);
            }
        }
        tracked.lastJson[0] = serialize(component);
        synchronized (ServiceStore.class) {
            TRACKED.add(tracked);
            if (!started) {
                started = true;
                Runtime.getRuntime().addShutdownHook(new Thread(ServiceStore::saveAll, "stand-in state saver"));
                AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(ServiceStore::saveAll, 2, 2, TimeUnit.SECONDS);
            }
        }
        return service;
    }

    private static Type stateType(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == PersistentStateComponent.class) {
                    return p.getActualTypeArguments()[0];
                }
            }
        }
        return Object.class;
    }

    private static String serialize(PersistentStateComponent<?> component) {
        Object state = component.getState();
        return state == null ? null : GSON.toJson(state);
    }

    /** Writes every persisted state whose JSON differs from what was last loaded or saved. */
    public static void saveAll() {
        List<Tracked> all;
        synchronized (ServiceStore.class) {
            all = new ArrayList<>(TRACKED);
        }
        for (Tracked tracked : all) {
            try {
                String json = serialize(tracked.component);
                synchronized (ServiceStore.class) {
                    if (json != null && !json.equals(tracked.lastJson[0])) {
                        JsonObject content = readJson(tracked.file);
                        content.add(tracked.name, JsonParser.parseString(json));
                        writeJson(tracked.file, content);
                        tracked.lastJson[0] = json;
                    }
                }
            } catch (RuntimeException e) {
                System.err.println("[stand-in] cannot save " + tracked.name + ": " + e);
            }
        }
    }

    /** Saves, then stops tracking, the states kept under {@code dir} (a closed project's folder). */
    public static void saveAndForget(Path dir) {
        saveAll();
        synchronized (ServiceStore.class) {
            TRACKED.removeIf(t -> t.file.startsWith(dir));
        }
    }

    /** Reads a JSON object file; a missing or unreadable file reads as an empty object. */
    public static synchronized JsonObject readJson(Path file) {
        try {
            if (Files.isRegularFile(file)) {
                JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[stand-in] cannot read " + file + ": " + e);
        }
        return new JsonObject();
    }

    /** Writes a JSON object file atomically (a temporary file, then a move). */
    public static synchronized void writeJson(Path file, JsonObject content) {
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(content), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
