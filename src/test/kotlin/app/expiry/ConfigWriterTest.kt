/*
 * replaceYamlValue edits text in place. It changes only the nested a.enabled, keeping its inline
 * comment, the CRLF endings and a top-level key with the same leaf name. It returns false, leaving
 * the file byte for byte unchanged, for a missing path or a key whose value is a mapping.
 */
package app.expiry

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ConfigWriterTest {
    @Test
    fun `nested key, inline comment and CRLF kept, missing path and mapping refused`(@TempDir dir: File) {
        val file = File(dir, "c.yml")
        file.writeText("a:\r\n  enabled: true  # keep\r\nenabled: true\r\n")
        assertTrue(ConfigWriter.replaceYamlValue(file, "a.enabled", false))
        assertEquals("a:\r\n  enabled: false  # keep\r\nenabled: true\r\n", file.readText())
        assertFalse(ConfigWriter.replaceYamlValue(file, "b.enabled", true))
        assertFalse(ConfigWriter.replaceYamlValue(file, "a", true))
        assertEquals("a:\r\n  enabled: false  # keep\r\nenabled: true\r\n", file.readText())
    }
}
