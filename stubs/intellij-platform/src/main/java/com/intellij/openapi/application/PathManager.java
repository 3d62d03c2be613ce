// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.application;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The config folder is the system property {@code idea.config.path}, default {@code ~/.zalvivo-standin/config}. */
public final class PathManager {
    private PathManager() {}

    public static String getConfigPath() {
        String configured = System.getProperty("idea.config.path");
        Path path = configured != null ? Path.of(configured) : Path.of(System.getProperty("user.home"), ".zalvivo-standin", "config");
        return path.toAbsolutePath().normalize().toString();
    }

    /** The plugins folder, which exists as it does in an installed IDE. */
    public static String getPluginsPath() {
        Path plugins = Path.of(getConfigPath(), "plugins");
        try {
            Files.createDirectories(plugins);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return plugins.toString();
    }
}
