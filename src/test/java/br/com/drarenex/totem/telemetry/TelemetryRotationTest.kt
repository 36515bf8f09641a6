/*
 * Runs TelemetryLogger with a 200-byte limit and at most three files in a temp folder, then writes
 * 30 short entries. It checks that exactly three files remain and none is much past the limit.
 * Read oldest to newest across totem.log.2, totem.log.1 and totem.log, the kept entries must form
 * an unbroken run ending at 30.
 */
package br.com.drarenex.totem.telemetry

import android.content.ContextWrapper
import br.com.drarenex.totem.data.diagnostic.TelemetryLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class TelemetryRotationTest {

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun filesRotateBySizeKeepingTheNewestEntriesInOrder() {
        // A ContextWrapper with a null base answers only getFilesDir; any other context call the
        // logger made would fail.
        val context = object : ContextWrapper(null) {
            override fun getFilesDir(): File = tmp.root
        }
        val logger = TelemetryLogger(context, maxBytes = 200, maxFiles = 3)
        // Dispatchers.Unconfined runs work started in this scope on the calling thread until it
        // first suspends.
        logger.start(CoroutineScope(Dispatchers.Unconfined))
        (1..30).forEach { logger.log("T", "m%02d".format(it)) }

        val dir = File(tmp.root, "telemetry")
        assertEquals(listOf("totem.log", "totem.log.1", "totem.log.2"), dir.list()!!.sorted())
        // Rotation happens before a write, so a file passes maxBytes by at most one entry.
        dir.listFiles()!!.forEach { assertTrue("${it.name} ${it.length()}", it.length() < 200 + 40) }
        // File order here is oldest first, so the extracted numbers should rise by one each step.
        val kept = listOf("totem.log.2", "totem.log.1", "totem.log")
            .flatMap { Regex("""m(\d\d)""").findAll(File(dir, it).readText()).map { m -> m.groupValues[1].toInt() }.toList() }
        // A run such as 17..30 passes, while a gap or a repeat fails.
        assertEquals((kept.first()..30).toList(), kept)
        // Entry 1 must have been rotated out, so the oldest entries are the ones dropped.
        assertFalse(1 in kept)
        // totem.log.1 reached the limit before it was rotated away from totem.log.
        assertTrue(File(dir, "totem.log.1").length() >= 200)
    }
}
