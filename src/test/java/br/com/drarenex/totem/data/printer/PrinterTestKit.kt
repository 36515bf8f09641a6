package br.com.drarenex.totem.data.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import br.com.drarenex.totem.data.usb.UsbDeviceMonitor
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

const val USB_SERIAL = "K7Z123456"

/** A Brother USB printer as Android's UsbManager reports it (vendor 0x04F9). */
fun brotherUsbDevice(productName: String): UsbDevice {
    val ctor = UsbDevice::class.java.declaredConstructors.single { it.parameterCount == 16 }
    ctor.isAccessible = true
    val serialReader = Class.forName("android.hardware.usb.IUsbSerialReader")
    val serial = Proxy.newProxyInstance(serialReader.classLoader, arrayOf(serialReader)) { _, m, _ ->
        if (m.name == "getSerial") USB_SERIAL else null
    }
    return ctor.newInstance(
        "/dev/bus/usb/001/002", UsbDeviceMonitor.BROTHER_VENDOR_ID, 0x209b, 0, 0, 0,
        "Brother", productName, "1.00", arrayOf<UsbConfiguration>(), serial, false, false, false, false, false,
    ) as UsbDevice
}

/** Plugs [device] into the host's UsbManager with permission granted. */
fun plugUsb(device: UsbDevice) {
    val usb = ApplicationProvider.getApplicationContext<Context>().getSystemService(UsbManager::class.java)
    shadowOf(usb).addOrUpdateUsbDevice(device, true)
}

/** A fresh folder the Brother stand-in writes its PNGs to. */
fun stubOutputDir(): File =
    File.createTempFile("brother-out", "").apply { delete(); mkdirs() }
        .also { System.setProperty("brother.stub.outputDir", it.path) }

/** A PNG the stand-in printed. */
fun readPng(file: File): Bitmap = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

/** Waits for [condition] while the main looper runs and its clock moves on, as on a device. */
fun ComposeTestRule.await(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 15_000) =
    await(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Login screen → "Configurar impressora" → printer settings. */
fun AndroidComposeTestRule<*, *>.openPrinterSettings() {
    waitForText("Configurar impressora")
    onNodeWithText("Configurar impressora").performClick()
    waitForText("Configure a impressora")
}

/** Printer settings → "Teste de impressão" → print_test. */
fun AndroidComposeTestRule<*, *>.openPrintTest() {
    openPrinterSettings()
    onNodeWithText("TESTE DE IMPRESSÃO").performScrollTo().performClick()
    waitForText("Teste de impressão —")
}
