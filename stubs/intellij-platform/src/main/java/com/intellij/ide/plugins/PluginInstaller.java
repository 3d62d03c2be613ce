// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.ide.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class PluginInstaller {
    private PluginInstaller() {}

    /** Unpacks the plugin zip into the target folder (used from the next start), optionally deleting the zip. */
    public static boolean installAfterRestart(IdeaPluginDescriptor descriptor, Path sourceFile, Path target, boolean deleteSourceFile) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(sourceFile); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = root.resolve(entry.getName()).normalize();
                if (!out.startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (deleteSourceFile) {
            Files.deleteIfExists(sourceFile);
        }
        System.err.println("[stand-in] " + (descriptor == null ? "plugin" : descriptor.getName()) + " unpacked into " + root + "; it takes effect after a restart");
        return true;
    }
}
