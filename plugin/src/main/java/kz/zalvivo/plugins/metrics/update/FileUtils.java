/*
 * Empties a file by opening it for writing with default options, which create it if missing and
 * truncate it otherwise; any failure is rethrown as IOException.
 */
package kz.zalvivo.plugins.metrics.update;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

public final class FileUtils {

    private FileUtils() {
        throw new IllegalStateException(getClass().getSimpleName() + " is Utility class");
    }

    public static void clearFile(File file) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            writer.write("");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

}
