// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import com.intellij.standin.PluginXml;

public final class PluginManagerCore {
    private PluginManagerCore() {}

    /** The plugin whose {@code META-INF/plugin.xml} on the classpath has this id, or null. */
    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        for (PluginXml plugin : PluginXml.findAll(PluginManagerCore.class.getClassLoader())) {
            if (plugin.getPluginId() == id) {
                return plugin;
            }
        }
        return null;
    }
}
