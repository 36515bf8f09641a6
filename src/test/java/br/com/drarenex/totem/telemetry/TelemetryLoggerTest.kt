/*
 * Checks that app start-up under Robolectric creates telemetry/totem.log under filesDir with a
 * ServiceLocator init entry. The entry must start with a millisecond timestamp and a bracketed
 * tag.
 */
package br.com.drarenex.totem.telemetry

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class TelemetryLoggerTest {

    @Test
    fun serviceLocatorStartsTheLoggerWritingUnderFilesDir() {
        // Idling the main looper first lets work queued at start-up run before the file is read.
        shadowOf(Looper.getMainLooper()).idle()
        val log = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "telemetry/totem.log")
        assertTrue(log.exists())
        assertTrue(log.readText(), Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} \[ServiceLocator] init: app started""").containsMatchIn(log.readText()))
    }
}
