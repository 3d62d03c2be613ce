// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginId {
    private static final Map<String, PluginId> IDS = new ConcurrentHashMap<>();
    private final String id;

    private PluginId(String id) { this.id = id; }
    public static PluginId getId(String id) { return IDS.computeIfAbsent(id, PluginId::new); }

    @Override
    public String toString() { return id; }
}
