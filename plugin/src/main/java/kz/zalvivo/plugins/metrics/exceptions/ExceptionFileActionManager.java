/*
 * Keeps each server's backlog of unhandled exceptions in one file, as an AES-encrypted JSON array.
 * Reading returns an empty list for a missing file, and writing replaces the whole file, so
 * appending is done as read, merge, write. ExceptionActions uses these methods to save failed
 * sends and to work through the backlog.
 */
package kz.zalvivo.plugins.metrics.exceptions;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.UnhandledPluginExceptionDto;
import kz.zalvivo.plugins.metrics.update.AesCipher;
import kz.zalvivo.plugins.metrics.update.JsonUtils;

public class ExceptionFileActionManager {
    private ExceptionFileActionManager() {
        throw new UnsupportedOperationException("ExceptionFileActionManager class cannot be instantiated! - UtilityClass");
    }

    /**
     * Adds a JSON object to the file. Ensures proper handling of the file contents.
     */
    public static void appendToFile(File path, List<UnhandledPluginExceptionDto> unhandledPluginExceptionDTOs) {
        // Null arguments are rejected at once and are never written.
        if (path == null || unhandledPluginExceptionDTOs == null) {
            throw new IllegalArgumentException("File or unhandledPluginExceptionDTOs[] list is null");
        }
        try {
            // If the existing file cannot be read or decrypted, the error is only logged, and the
            // given exceptions are not saved.
            List<UnhandledPluginExceptionDto> allExceptionDTOs = readFromFile(path);
            allExceptionDTOs.addAll(unhandledPluginExceptionDTOs);
            writeToFile(allExceptionDTOs, path);
        } catch (IOException e) {
            ZalviVoMetrics.log.error("Failed to add JSON object to file: {}", path.getAbsoluteFile(), e);
        }
    }

    /**
     * Reads unhandledPluginExceptionDTOs[] from a file and decrypts it
     */
    public static List<UnhandledPluginExceptionDto> readFromFile(File path) throws IOException {
        List<UnhandledPluginExceptionDto> unhandledPluginExceptionDTOs = new ArrayList<>();
        if (path.exists()) {
            try (Reader reader = Files.newBufferedReader(path.toPath(), StandardCharsets.UTF_8)) {
                // The file is read in UTF-8 into a buffer sized by its length, and the content is
                // treated as one encrypted string.
                char[] buffer = new char[(int) path.length()];
                reader.read(buffer);
                String encryptedData = new String(buffer);
                String decryptedData = AesCipher.decrypt(encryptedData);
                // A null parse result leaves the list empty. Any failure in reading, decrypting or
                // parsing becomes an IOException.
                UnhandledPluginExceptionDto[] array = JsonUtils.GSON.fromJson(decryptedData, UnhandledPluginExceptionDto[].class);
                if (array != null) {
                    Collections.addAll(unhandledPluginExceptionDTOs, array);
                }
            } catch (Exception e) {
                throw new IOException("Error while decrypting data", e);
            }
        }
        return unhandledPluginExceptionDTOs;
    }

    /**
     * Writes unhandledPluginExceptionDTOs[] to a file with encryption
     */
    public static void writeToFile(List<UnhandledPluginExceptionDto> unhandledPluginExceptionDTOs, File path) throws IOException {
        // The writer replaces the old contents, so the list passed in must be the full backlog.
        try (Writer writer = Files.newBufferedWriter(path.toPath(), StandardCharsets.UTF_8)) {
            String encryptedJsonArray = AesCipher.encrypt(JsonUtils.GSON.toJson(unhandledPluginExceptionDTOs));
            writer.write(encryptedJsonArray);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

}
