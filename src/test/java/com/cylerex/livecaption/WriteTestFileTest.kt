/*
 * Checks that WriteTestFile creates its folder, writes text lines and binary data, and builds file
 * names from a name and a suffix. A second file with a name already taken gets a fourteen-digit
 * stamp in place of replacing the first.
 */
package com.cylerex.livecaption

import com.cylerex.livecaption.inner.util.WriteTestFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WriteTestFileTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun writesADebugFile() {
        val dir = File(folder.root, "ts")
        // The suffix is joined with a dot whether or not it starts with one, and write ends the
        // text with a newline.
        WriteTestFile(dir.path, "log", "txt").apply { write("hello"); closeStream() }
        WriteTestFile(dir.path, "audio", ".pcm").apply { writeInt(7); write(byteArrayOf(1, 2), 0, 2); closeStream() }
        assertEquals("hello\n", File(dir, "log.txt").readText())
        DataInputStream(File(dir, "audio.pcm").inputStream()).use {
            assertEquals(7, it.readInt())
            assertEquals(1, it.read())
        }
    }

    @Test
    fun namesTakeTheirSuffixAndNeverOverwrite() {
        val dir = folder.root.path
        WriteTestFile(dir, "a.pcm", "").closeStream()
        // This resolves to a.pcm, which the line above already made.
        WriteTestFile(dir, "a", "pcm").closeStream()
        // A name with no suffix in it, paired with an empty suffix, is refused.
        assertThrows(IllegalArgumentException::class.java) { WriteTestFile(dir, "b", "") }
        val names = folder.root.list()!!.partition { it == "a.pcm" }
        assertEquals(listOf("a.pcm"), names.first)
        assertTrue(names.second.single().matches(Regex("""a\.\d{14}\.pcm""")))
    }
}
