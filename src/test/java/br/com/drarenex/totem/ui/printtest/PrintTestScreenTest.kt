/*
 * Drives MainActivity's print-test screen under Robolectric from "printer not detected", through a
 * USB printer found by searching, to two printed labels and one refused print. Each successful
 * print adds a numbered PNG to the directory from stubOutputDir, so the file names, their pixel
 * sizes and the final file count show what was printed. The steps must run in this order, because
 * the print buttons stay disabled until the search reports the printer ready.
 */
package br.com.drarenex.totem.ui.printtest

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.data.printer.await
import br.com.drarenex.totem.socket.PageLoadingWebView
import br.com.drarenex.totem.data.printer.brotherUsbDevice
import br.com.drarenex.totem.data.printer.openPrintTest
import br.com.drarenex.totem.data.printer.plugUsb
import br.com.drarenex.totem.data.printer.readPng
import br.com.drarenex.totem.data.printer.stubOutputDir
import br.com.drarenex.totem.data.printer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics lets Robolectric draw real bitmaps, which the PNG size checks read back. The
 * qualifiers fix a 600x960 dp mdpi screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp-mdpi", shadows = [PageLoadingWebView::class])
class PrintTestScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun printsTestAndCalibrationLabelsOnceTheFoundPrinterIsReady() {
        val out = stubOutputDir()
        compose.openPrintTest()
        compose.waitForText("Impressora não detectada")
        compose.onNodeWithText("TESTAR IMPRESSÃO").assertIsNotEnabled()
        compose.onNodeWithText("CALIBRAR CANTOS (TL/TR/BL/BR)").assertIsNotEnabled()

        plugUsb(brotherUsbDevice("Brother QL-810W"))
        compose.onNodeWithText("BUSCAR IMPRESSORA").performClick()
        compose.waitForText("Impressora pronta • Brother QL-810W")

        // Test label: the embedded 84x25 mm template rendered through the WebView, turned upright.
        compose.onNodeWithText("TESTAR IMPRESSÃO").assertIsEnabled().performClick()
        compose.waitForText("Etiqueta impressa com sucesso.")
        // At 300 dpi, 25 mm is 25/25.4×300 ≈ 295 px and 84 mm is ≈ 992 px, so the upright label is
        // 295 wide by 992 tall.
        assertPng(File(out, "label-0001.png"), 295, 992)

        // Calibration label: 24x84 mm at 300 dpi.
        compose.onNodeWithText("CALIBRAR CANTOS (TL/TR/BL/BR)").performClick()
        compose.waitForText("Calibração impressa")
        // 24 mm at 300 dpi is 24/25.4×300 ≈ 283 px wide; the 84 mm side is again 992 px.
        assertPng(File(out, "label-0002.png"), 283, 992)

        // The printer answers "cover open": the screen shows the app's message, nothing printed.
        System.setProperty("brother.stub.printError", "PrinterStatusErrorCoverOpen")
        try {
            compose.onNodeWithText("TESTAR IMPRESSÃO").performClick()
            compose.waitForText("Tampa da impressora aberta. Feche para continuar.")
        } finally {
            // System properties are JVM-wide, so clearing this in finally keeps the error from
            // reaching later prints or tests even when the wait above fails.
            System.clearProperty("brother.stub.printError")
        }
        // Only label-0001 and label-0002 exist, so the refused print wrote no file.
        assertEquals(2, out.list()!!.size)
    }

    private fun assertPng(file: File, width: Int, height: Int) {
        // Polls for the file instead of assuming it is already on disk when the success text
        // shows.
        compose.await { file.exists() }
        val bmp = readPng(file)
        // Comparing one "WxH" string reports both dimensions in a single failure message.
        assertEquals("${file.name} size", "${width}x$height", "${bmp.width}x${bmp.height}")
    }
}
