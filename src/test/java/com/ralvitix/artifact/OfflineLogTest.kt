/*
 * Checks that OfflineLog writes each named logger to its own file under a root folder ending in
 * "guru/logs". Format 0 prefixes a millisecond timestamp and format 1 writes the bare line. It
 * also checks that clearing a logger deletes its file, that a second create with a taken name
 * changes nothing, and that logging to an unknown name writes nothing. Writes land in the files
 * some time after log returns, so every read goes through readWhenWritten.
 */
package com.ralvitix.artifact

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineLogTest {
    private val offlineLog = OfflineLog(RuntimeEnvironment.getApplication())

    /**
     * Polls every 20 ms for up to 5 s until the file holds at least `lines` lines. At the deadline
     * it reads whatever is there, so a slow write fails as a content mismatch; a file that never
     * appears makes readText throw.
     */
    private fun readWhenWritten(name: String, lines: Int): String {
        val file = File(offlineLog.getLogRootDir(), name)
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            if (file.exists() && file.readLines().size >= lines) break
            Thread.sleep(20)
        }
        return file.readText()
    }

    @Test
    fun loggersWriteInTheirFormatAndClear() {
        assertTrue(offlineLog.getLogRootDir().endsWith("guru/logs"))
        // The last argument picks the format these assertions expect: 0 for timestamped lines, 1
        // for raw lines.
        offlineLog.createLogger("main", 1 shl 20, 1, false, 0)
        offlineLog.createLogger("raw", 1 shl 20, 1, false, 1)
        offlineLog.log("main", "level 1 won")
        offlineLog.log("raw", "level 1 won")
        offlineLog.log("raw", "level 2 lost")
        // The expected shape is "yyyy-MM-dd HH:mm:ss.SSS", a space, then the message, one line per
        // call.
        assertTrue(readWhenWritten("main", 1).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} level 1 won\n")))
        assertEquals("level 1 won\nlevel 2 lost\n", readWhenWritten("raw", 2))
        assertTrue(offlineLog.clearLogger("raw"))
        // After the clear only the main logger's file and its lock file remain, so nothing named
        // for "raw" is left.
        assertEquals(listOf("main", "main.lck"), File(offlineLog.getLogRootDir()).list()!!.sorted())
        // Re-creating after a clear starts an empty file, so the earlier two lines must not come
        // back.
        offlineLog.createLogger("raw", 1 shl 20, 1, false, 1)
        offlineLog.log("raw", "level 3 won")
        assertEquals("level 3 won\n", readWhenWritten("raw", 1))
    }

    @Test
    fun existingNameKeepsItsFormatAndUnknownNameWritesNothing() {
        offlineLog.createLogger("kept", 1 shl 20, 1, false, 1)
        // The second create asks for format 0, but "plain" is still written raw, so the first
        // format is kept.
        offlineLog.createLogger("kept", 1 shl 20, 1, false, 0)
        // log returns true even for a name with no logger, and no file is made for it.
        assertTrue(offlineLog.log("unknown", "dropped"))
        offlineLog.log("kept", "plain")
        assertEquals("plain\n", readWhenWritten("kept", 1))
        assertEquals(false, File(offlineLog.getLogRootDir(), "unknown").exists())
    }
}
