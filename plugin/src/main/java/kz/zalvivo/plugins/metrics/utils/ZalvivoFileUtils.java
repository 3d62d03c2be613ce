/*
 * Empties a file by opening a writer with default options, which creates the file or truncates it
 * to zero length, and writing nothing. Any failure is rethrown as an IOException.
 */
package kz.zalvivo.plugins.metrics.utils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

public final class ZalvivoFileUtils {

    private ZalvivoFileUtils() {
        throw new IllegalStateException( this.getClass().getSimpleName() + " is Utility class");
    }

    public static void clearTextFile(File file) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            writer.write("");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
