/*
 * Checks the section-based settings file helper. write replaces a key inside its own section, adds
 * a new key at the end of its section, and adds a new section at the end of the file. read and
 * readAll look keys up per section.
 */
package kz.zalvivo.plugins.metrics.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import kz.zalvivo.plugins.metrics.TestIde;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SettingsFileReadWriterUtilTest {

    @Test
    void writesKeysIntoTheirSectionsAndReadsThemBack() throws Exception {
        File file = Files.writeString(Files.createTempFile(TestIde.ROOT, "settings", ".cfg"),
                "[settings]\nurl = http://a\n[other]\nurl = http://b\n").toFile();

        SettingsFileReadWriterUtil.write(file, "settings", "url", "http://c");
        SettingsFileReadWriterUtil.write(file, "settings", "debug", "true");
        SettingsFileReadWriterUtil.write(file, "new", "git", "false");

        // url in [other] is untouched because write changes the key only in the named section, and
        // debug lands before the next header.
        assertEquals("[settings]\nurl = http://c\ndebug = true\n[other]\nurl = http://b\n[new]\ngit = false\n",
                Files.readString(file.toPath()));
        // Section and key lookups ignore case, so OTHER and URL find other and url.
        assertEquals("http://b", SettingsFileReadWriterUtil.read(file, "OTHER", "URL"));
        // A key that exists only in another section reads as null.
        assertNull(SettingsFileReadWriterUtil.read(file, "other", "debug"));
        assertEquals(Map.of("url", "http://c", "debug", "true"), SettingsFileReadWriterUtil.readAll(file, "settings"));
    }

    @Test
    void aFileThatIsNotUtf8IsNotOverwritten() throws Exception {
        // The ISO-8859-1 bytes for the non-ASCII character are not valid UTF-8.
        byte[] latin1 = "[settings]\nemail = andré@zalvivo.kz\n".getBytes(StandardCharsets.ISO_8859_1);
        File file = Files.write(Files.createTempFile(TestIde.ROOT, "settings", ".cfg"), latin1).toFile();

        SettingsFileReadWriterUtil.write(file, "settings", "debug", "true");
        // The write is refused and the file stays byte for byte as it was.
        assertArrayEquals(latin1, Files.readAllBytes(file.toPath()));
    }
}
