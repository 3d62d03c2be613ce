package kz.zalvivo.plugins.metrics.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;

import org.jetbrains.annotations.NotNull;

/**
 * A utility class for reading and writing key-value pairs to a simple INI-style configuration file
 * under named sections (e.g., [section]).
 *
 * Provides functionality to:
 * - Read values for a given section and key.
 * - Read all key-value pairs for a section.
 * - Write or update key-value pairs in a specific section.
 * - Automatically create sections if they don't exist.
 * - Remove non-printable null characters (\0) during processing.
 */
public class SettingsFileReadWriterUtil {

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private SettingsFileReadWriterUtil() {}

  /**
   * Reads a value for a given section and key from the configuration file.
   *
   * @param configFile The configuration file to read from.
   * @param section The section name (without brackets).
   * @param key The key to find within the section.
   * @return The value associated with the key, or null if not found.
   */
  public static String read(File configFile, String section, String key) {
    final List<String> lines;
    try {
      // readAllLines decodes as UTF-8, so malformed bytes fail the read here and the method
      // returns null.
      lines = Files.readAllLines(configFile.toPath());
    } catch(IOException e) {
      ZalviVoMetrics.log.error("Error when reading file: {}", configFile.getAbsoluteFile(), e);
      return null;
    }
    String currentSection = "";

    for (String line : lines) {
      line = line.trim();

      if (isLineSettingsSection(line)) {
        // Section names are lowercased, so "[Auth]" and section "auth" match regardless of case.
        currentSection = extractSectionNameFromLine(line);
      } else if (isCurrentSection(section, currentSection)) {
        int equalsIndex = line.indexOf('=');
        // Requiring an index above zero skips lines with no '=' and lines whose key part would be
        // empty.
        if (equalsIndex > 0) {
          String keyPart = line.substring(0, equalsIndex).trim();
          String valuePart = line.substring(equalsIndex + 1).trim();

          // Keys match case-insensitively, and the first match in the section wins.
          if (keyPart.equalsIgnoreCase(key)) {
            return removeNulls(valuePart);
          }
        }
      }
    }
    return null; // Not found
  }

  /**
   * Reads all key-value pairs from a given section of the configuration file.
   *
   * @param configFile The configuration file to read from.
   * @param section The section name (without brackets).
   * @return A map of key-value pairs from the specified section.
   */
  public static Map<String, String> readAll(File configFile, String section) {
    Map<String, String> result = new LinkedHashMap<>();
    final List<String> lines;
    try {
      lines = Files.readAllLines(configFile.toPath());
    } catch (IOException e) {
      ZalviVoMetrics.log.error("Error when reading file: {}", configFile.getAbsoluteFile(), e);
      return result;
    }

    String currentSection = "";

    for (String line : lines) {
      line = line.trim();

      if (isLineSettingsSection(line)) {
        currentSection = extractSectionNameFromLine(line);
      } else if (isCurrentSection(section, currentSection)) {
        int equalsIndex = line.indexOf('=');
        if (equalsIndex > 0) {
          String key = line.substring(0, equalsIndex).trim();
          String value = line.substring(equalsIndex + 1).trim();
          // A repeated key keeps its first position in the map but takes the later value; unlike
          // read, nulls are not stripped.
          result.put(key, value);
        }
      }
    }

    return result;
  }

  /**
   * Writes all key-value pairs to a new config file under a given section.
   * The existing file is overwritten.
   *
   * @param configFile The target config file to write.
   * @param section The section under which to write the values.
   * @param values A map of key-value pairs to write.
   */
  public static void writeAll(File configFile, String section, Map<String, String> values) {
    // nothing to write
    if (values == null || values.isEmpty()) return;

    try {
      StringBuilder content = new StringBuilder();

      // The section is written exactly as given, not lowercased as write does.
      content.append("[").append(section).append("]\n");

      for (Map.Entry<String, String> entry : values.entrySet()) {
        content.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
      }

      // writeString encodes as UTF-8 and replaces any existing content.
      Files.writeString(configFile.toPath(), content.toString());

    } catch (IOException e) {
      ZalviVoMetrics.log.error("Failed to write config: {}", configFile.getAbsolutePath(), e);
    }
  }

  /**
   * Writes or updates a key-value pair in the specified section of the configuration file.
   * If the section does not exist, it will be created. If the key exists, it will be replaced.
   *
   * @param configFile The configuration file to modify.
   * @param section The section name where the key-value pair should be written.
   * @param key The key to add or update.
   * @param value The value to assign to the key.
   */
  public static void write(File configFile, String section, String key, String value) {
    key = removeNulls(key);
    value = removeNulls(value);

    final List<String> lines;
    try {
      lines = Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A missing file is created holding just this section and pair. A file that exists but
      // cannot be read is left as it is.
      ZalviVoMetrics.log.error("File not found: {}", configFile.getAbsoluteFile(), e);
      if (!configFile.exists()) writeToConfigFile(configFile, createSectionAndAddKeyValuePair(section, key, value));
      return;
    }

    StringBuilder contents = new StringBuilder();
    String currentSection = "";
    boolean found = false;

    for (String line : lines) {
      // Every line is rewritten trimmed and without null characters, so indentation is not kept.
      line = removeNulls(line).trim();

      if (isLineSettingsSection(line)) {

        // Leaving the target section without having seen the key inserts the pair before the next
        // header, keeping it inside the right section.
        if (isCurrentSection(section, currentSection) && !found) {
          found = addKeyValuePair(contents, key, value);
        }

        currentSection = extractSectionNameFromLine(line);
        addLineAndReturnOfCarriage(contents, line);

      } else if (isCurrentSection(section, currentSection)) {
        found = processLine(line, key, value, contents, found);
      }else {
        addLineAndReturnOfCarriage(contents, line);
      }
    }

    // If the target section was the last one in the file, the pair is appended under it; otherwise
    // a new header is added first.
    createSectionIfNotFoundAndAddKeyValuePair(section, key, value, found, currentSection, contents);
    writeToConfigFile(configFile, contents);
  }

  private static void writeToConfigFile(File configFile, StringBuilder contents) {
    try (PrintWriter writer = new PrintWriter(configFile, StandardCharsets.UTF_8)) {
      writer.print(contents); // Write final file content
    } catch (FileNotFoundException e) {
      ZalviVoMetrics.log.error("File not found:: {}", configFile.getAbsoluteFile(), e);
    }catch (IOException e) {
      ZalviVoMetrics.log.error("Error file unsupported encoding: {}", configFile.getAbsoluteFile(), e);
    }
  }

  private static void createSectionIfNotFoundAndAddKeyValuePair(String section, String key, String value, boolean found, String currentSection, StringBuilder contents){
    if (!found) {
      if (!isCurrentSection(section, currentSection)) {
        addSection(section, contents);
      }
      addKeyValuePair(contents, key, value);
    }
  }

  @NotNull
  private static StringBuilder createSectionAndAddKeyValuePair(String section, String key, String value) {
    StringBuilder contents = new StringBuilder();
    addSection(section, contents);
    addKeyValuePair(contents, key, value);
    return contents;
  }

  @NotNull
  private static String extractSectionNameFromLine(String line) {
    return line.substring(1, line.length() - 1).toLowerCase();
  }

  private static boolean isLineSettingsSection(String line) {
    return line.startsWith("[") && line.endsWith("]");
  }

  private static boolean isCurrentSection(String section, String currentSection) {
    return section.toLowerCase().equals(currentSection);
  }

  private static boolean processLine(String line, String key, String value, StringBuilder contents, boolean found) {
    // Only the part before the first '=' is compared; for "a=b=c" the key is "a".
    String[] parts = line.split("=");
    String currentKey = parts[0].trim();

    // Keys match case-insensitively, as in read. The first matching line is replaced in place, and
    // later lines with the same key are dropped.
    if (currentKey.equalsIgnoreCase(key)) {
      if (!found) {
        found = addKeyValuePair(contents, key, value);
      }
      // skip
    } else {
      addLineAndReturnOfCarriage(contents, line);
    }
    return found;
  }

  private static void addLineAndReturnOfCarriage(StringBuilder contents, String line) {
    contents.append(line).append("\n");
  }

  private static void addSection(String section, StringBuilder contents) {
    contents.append("[").append(section.toLowerCase()).append("]\n");
  }

  private static boolean addKeyValuePair(StringBuilder contents, String key, String value) {
    addLineAndReturnOfCarriage(contents.append(key).append(" = "), value);
    return true;
  }

  public static String removeNulls(String line) {
    if(line == null) {
      return null;
    }
    return line.replace("\0", "");
  }
}
