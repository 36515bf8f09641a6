/*
 * Plugs in a USB Brother QL-810W before MainActivity starts and opens printer settings. It waits
 * for the ready status naming that printer, then presses the send-test button. It then checks that
 * the stub printer writes label-0001.png with a 295x992 image, with native graphics and the
 * PageLoadingWebView shadow.
 */
package br.com.drarenex.totem.ui.printerconfig

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.data.printer.await
import br.com.drarenex.totem.socket.PageLoadingWebView
import br.com.drarenex.totem.data.printer.brotherUsbDevice
import br.com.drarenex.totem.data.printer.openPrinterSettings
import br.com.drarenex.totem.data.printer.plugUsb
import br.com.drarenex.totem.data.printer.readPng
import br.com.drarenex.totem.data.printer.stubOutputDir
import br.com.drarenex.totem.data.printer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp-mdpi", shadows = [PageLoadingWebView::class])
class PrinterConfigSendTestTest {

    /**
     * Not a rule by itself; the RuleChain below wraps it so the USB plug-in runs before the
     * activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The printer is plugged in before the totem starts. */
    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() { override fun before() = plugUsb(brotherUsbDevice("Brother QL-810W")) })
        .around(compose)

    @Test
    fun sendTestPrintsTheTestLabelThroughTheDetectedPrinter() {
        // The output folder is looked up before the click, so the expected file path is known.
        val out = stubOutputDir()
        compose.openPrinterSettings()
        compose.waitForText("Impressora pronta • Brother QL-810W")

        compose.onNodeWithText("ENVIAR TESTE").performScrollTo().performClick()
        compose.waitForText("Etiqueta de teste enviada.")
        // The first test label in this run is expected under the number 0001.
        val png = File(out, "label-0001.png")
        // Waits for the file itself, since the success message alone does not show that the PNG
        // was written.
        compose.await { png.exists() }
        val bmp = readPng(png)
        // Comparing one "WxH" string shows both sizes in a failure message.
        assertEquals("295x992", "${bmp.width}x${bmp.height}")
    }
}
