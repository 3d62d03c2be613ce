package kz.zalvivo.plugins.metrics.errorhandling;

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
import kz.zalvivo.plugins.metrics.update.AesCipher;
import kz.zalvivo.plugins.metrics.update.JsonUtils;
import kz.zalvivo.plugins.metrics.models.UnhandledPluginExceptionDto;

public class ExceptionFileStore {

  private ExceptionFileStore() {
    throw new UnsupportedOperationException(
            "ExceptionFileActionManager class cannot be instantiated! - " + "UtilityClass");
  }

  /**
   * Read-modify-write: the whole file is decrypted, merged and re-encrypted. If reading fails, it
   * is logged and the new items are not written.
   */
  public static void appendToFile(File file, List<UnhandledPluginExceptionDto> unhandledPluginExceptionDTOS) {
    if (file == null || unhandledPluginExceptionDTOS == null) {
      throw new IllegalArgumentException("File or unhandledPluginExceptionDTOs[] list is null");
    }
    try {
      List<UnhandledPluginExceptionDto> exceptionsList = readFromFile(file);
      exceptionsList.addAll(unhandledPluginExceptionDTOS);
      writeToFile(exceptionsList, file);
    } catch (IOException e) {
      ZalviVoMetrics.log.error("Failed to add JSON object to file: {}", file.getAbsoluteFile(), e);
    }
  }

  /**
   * A missing file yields an empty list.
   */
  public static List<UnhandledPluginExceptionDto> readFromFile(File file) throws IOException {
    List<UnhandledPluginExceptionDto> exceptionsList = new ArrayList<>();

    if (file.exists()) {
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
        // In UTF-8 the char count never exceeds the byte length, so the buffer is large enough.
        char[] chars = new char[(int) file.length()];
        reader.read(chars);
        String json = AesCipher.decrypt(new String(chars));

        UnhandledPluginExceptionDto[] exceptionsArray = JsonUtils.GSON.fromJson(json, UnhandledPluginExceptionDto[].class);
        // Gson returns null for empty input, which leaves the list empty.
        if (exceptionsArray != null) {
          Collections.addAll(exceptionsList, exceptionsArray);
        }
      } catch (Exception e) {
        // Any decrypt or parse failure surfaces as IOException.
        throw new IOException("Error while decrypting data", e);
      }
    }

    return exceptionsList;
  }

  public static void writeToFile(List<UnhandledPluginExceptionDto> exceptionsList, File file) throws IOException {
    // newBufferedWriter truncates an existing file, so its contents are replaced, not appended.
    try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      String json = JsonUtils.GSON.toJson(exceptionsList);
      writer.write(AesCipher.encrypt(json));
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
}
