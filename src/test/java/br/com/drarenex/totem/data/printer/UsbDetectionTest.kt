package br.com.drarenex.totem.data.printer

import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.model.PrinterState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UsbDetectionTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun attachedBrotherDeviceBecomesReadyAndItsModelIsStored() {
        val driver = ServiceLocator.printerDriver
        compose.waitForIdle()
        assertEquals(PrinterState.NotDetected, driver.state.value)
        assertEquals(PrinterModelPref.QL_810W, runBlocking { ServiceLocator.printerSettingsStore.model.first() })

        // The host attaches the printer: UsbManager lists it and the attach broadcast goes out.
        val device = brotherUsbDevice("Brother QL-800")
        plugUsb(device)
        ApplicationProvider.getApplicationContext<android.content.Context>()
            .sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))

        compose.await { driver.state.value == PrinterState.Ready("Brother QL-800", USB_SERIAL) }
        compose.await {
            runBlocking { ServiceLocator.printerSettingsStore.model.first() } == PrinterModelPref.QL_800
        }
    }
}
