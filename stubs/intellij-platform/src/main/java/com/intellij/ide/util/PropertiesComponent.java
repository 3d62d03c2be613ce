// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.ide.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.Project;
import com.intellij.standin.ServiceStore;

import java.nio.file.Path;

/** A project's string properties, kept in {@code properties.json} in the project's folder under the config folder. */
public final class PropertiesComponent {
    private final Path file;

    public PropertiesComponent(Project project) { file = ServiceStore.projectDir(project).resolve("properties.json"); }

    public static PropertiesComponent getInstance(Project project) {
        return project.getService(PropertiesComponent.class);
    }

    public synchronized String getValue(String key, String defaultValue) {
        JsonElement value = ServiceStore.readJson(file).get(key);
        return value == null || value.isJsonNull() ? defaultValue : value.getAsString();
    }

    /** Stores the value at once; null removes it. */
    public synchronized void setValue(String key, String value) {
        JsonObject all = ServiceStore.readJson(file);
        if (value == null) {
            all.remove(key);
        } else {
            all.addProperty(key, value);
        }
        ServiceStore.writeJson(file, all);
    }
}
