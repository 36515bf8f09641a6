/*
 * Checks printer rules without a real printer: how BrotherChannelExecutor turns SDK error codes
 * into PrintResult failures, how it compacts blank rows before sending a bitmap, how LabelSpec
 * turns millimetres into dots, how device names map to PrinterModelPref, and how
 * PrinterSettingsStore ties the stored transport to the model. The print helper drives every
 * executor case. The system property brother.stub.printError decides whether a call fails, and
 * brother.stub.outputDir sets where a successful call writes its numbered PNG. Native graphics
 * mode gives real pixel reads for the bitmap checks.
 */
package br.com.drarenex.totem.data.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.domain.model.LabelSpec
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.model.PrinterError
import br.com.drarenex.totem.domain.render.EmbeddedLabelTemplate
import com.brother.sdk.lmprinter.Channel
import com.brother.sdk.lmprinter.PrintError.ErrorCode
import com.brother.sdk.lmprinter.PrinterModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterRulesTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Blocks on the suspending executor so each test gets a plain PrintResult. Every call uses a
     * Wi-Fi channel, LabelSpec.DEFAULT and QL_810W, so only the bitmap and skipPostProcessing
     * change between calls.
     */
    private fun print(bitmap: Bitmap, skipPostProcessing: Boolean = false): PrintResult = runBlocking {
        BrotherChannelExecutor.execute(
            context, Channel.newWifiChannel("127.0.0.1"),
            PrintJob(bitmap, LabelSpec.DEFAULT, skipPostProcessing = skipPostProcessing), "WiFi", PrinterModel.QL_810W,
        )
    }

    @Test
    fun channelExecutorMapsPrinterErrors() {
        // Several SDK codes collapse into one PrinterError; for example, the timeout,
        // communication and turned-off codes all become OFFLINE. The failure must also carry the
        // code's name as its detail.
        val expected = mapOf(
            ErrorCode.PrinterStatusErrorCoverOpen to PrinterError.COVER_OPEN,
            ErrorCode.PrinterStatusErrorPaperEmpty to PrinterError.OUT_OF_PAPER,
            ErrorCode.PrinterStatusErrorMediaCannotBeFed to PrinterError.OUT_OF_PAPER,
            ErrorCode.PrinterStatusErrorPaperJam to PrinterError.PAPER_JAM,
            ErrorCode.ChannelTimeout to PrinterError.OFFLINE,
            ErrorCode.PrinterStatusErrorCommunicationError to PrinterError.OFFLINE,
            ErrorCode.PrinterStatusErrorPrinterTurnedOff to PrinterError.OFFLINE,
        )
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        try {
            for ((code, error) in expected) {
                // Set before each print, so each call in the loop fails with just that code.
                System.setProperty("brother.stub.printError", code.name)
                assertEquals(PrintResult.Failure(error, code.name), print(bitmap))
            }
        } finally {
            // Cleared in finally so a failed assertion cannot leave later prints failing.
            System.clearProperty("brother.stub.printError")
        }
        // With no error property and an output folder in place, the same bitmap now prints.
        stubOutputDir()
        assertEquals(PrintResult.Success, print(bitmap))
    }

    @Test
    fun channelExecutorShrinksInnerBlankGapsOnly() {
        val out = stubOutputDir()
        // Content rows 0-9, 200-209, 300-309 and 330-339 on a white 100x400 bitmap: the inner
        // gaps of 190 and 90 rows shrink to 16, the 20-row gap and the blank tail stay.
        val src = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            for (top in listOf(0, 200, 300, 330)) for (y in top until top + 10) for (x in 0 until 100) setPixel(x, y, Color.BLACK)
        }
        assertEquals(PrintResult.Success, print(src))
        val printed = readPng(File(out, "label-0001.png"))
        // The height is 152: four 10-row blocks, plus two gaps shrunk to 16 rows, plus the kept
        // 20-row gap, plus the 60-row tail after row 339.
        assertEquals("100x152", "${printed.width}x${printed.height}")
        // These rows are the first and last rows of each block after compaction: 0-9, 26-35 (after
        // blank rows 10-25), 52-61, and 82-91 (after the kept gap 62-81).
        val black = listOf(0, 9, 26, 35, 52, 61, 82, 91).filter { printed.getPixel(50, it) == Color.BLACK }
        assertEquals(listOf(0, 9, 26, 35, 52, 61, 82, 91), black)
        // Row 25 is the last row of the first shrunk gap, and row 72 lies inside the kept 20-row
        // gap, so both must stay white.
        assertEquals(Color.WHITE, printed.getPixel(50, 25))
        assertEquals(Color.WHITE, printed.getPixel(50, 72))

        // skipPostProcessing sends the bitmap as it is.
        assertEquals(PrintResult.Success, print(src, skipPostProcessing = true))
        // The output folder is the same, so the second print is numbered 0002, and its height is
        // the source's full 400 rows.
        assertEquals(400, readPng(File(out, "label-0002.png")).height)
    }

    @Test
    fun labelSpecSizesAndDeviceNames() {
        // mm to dots at 300 dpi, truncated.
        assertEquals(732 to 1062, LabelSpec.DEFAULT.let { it.widthPx to it.heightPx })
        assertEquals(992 to 295, EmbeddedLabelTemplate.spec.let { it.widthPx to it.heightPx })
        // For example, 24 mm * 300 / 25.4 = 283.46, which truncates to 283; 84 mm gives 992.1,
        // which truncates to 992.
        assertEquals(283 to 992, LabelSpec(24, 84).let { it.widthPx to it.heightPx })
        // At 203 dpi, 62 mm gives 495.5, which truncates to 495.
        assertEquals(495, LabelSpec(62, 90, dpi = 203).widthPx)

        // Matching ignores case, the "Brother" prefix and the hyphen. Another model's name, a
        // blank name or null gives null.
        assertEquals(PrinterModelPref.QL_810W, PrinterModelPref.fromDeviceName("Brother QL-810W"))
        assertEquals(PrinterModelPref.QL_810W, PrinterModelPref.fromDeviceName("brother ql810w"))
        assertEquals(PrinterModelPref.QL_800, PrinterModelPref.fromDeviceName("QL-800"))
        assertEquals(PrinterModelPref.QL_800, PrinterModelPref.fromDeviceName("Brother QL800"))
        assertNull(PrinterModelPref.fromDeviceName("Brother QL-1110NWB"))
        assertNull(PrinterModelPref.fromDeviceName(" "))
        assertNull(PrinterModelPref.fromDeviceName(null))
    }

    @Test
    fun settingsStoreNormalisesWifiToUsbForModelWithoutIt() = runBlocking {
        val store = PrinterSettingsStore(context)
        store.setModel(PrinterModelPref.QL_810W)
        store.setTransport(PrinterTransport.WIFI)
        assertEquals(PrinterTransport.WIFI, store.transport.first())

        // Choosing QL-800 stores USB with it.
        store.setModel(PrinterModelPref.QL_800)
        // Picking a model without Wi-Fi rewrites the stored transport to USB.
        assertEquals(PrinterTransport.USB, store.transport.first())
        store.setModel(PrinterModelPref.QL_810W)
        // Switching back to QL_810W keeps the USB written above; Wi-Fi is not restored.
        assertEquals(PrinterTransport.USB, store.transport.first())

        // A stored Wi-Fi reads as USB while the model has no Wi-Fi.
        store.setModel(PrinterModelPref.QL_800)
        store.setTransport(PrinterTransport.WIFI)
        // While QL_800 is stored, the Wi-Fi write reads back as USB, and the model itself stays
        // QL_800.
        assertEquals(PrinterTransport.USB, store.transport.first())
        assertEquals(PrinterModelPref.QL_800, store.model.first())
    }
}
