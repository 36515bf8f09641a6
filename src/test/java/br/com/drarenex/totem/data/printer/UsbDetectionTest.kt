/*
 * Drives the app from launch through a USB attach. It shows that the printer driver asks for
 * permission, reports Connecting while it waits, becomes Ready once the permission answer arrives,
 * and stores the model read from the device name. PermissionAskingUsbManager replaces
 * UsbManager.requestPermission so the test can hold the driver's PendingIntent. The test then
 * answers through it as the system would.
 */
package br.com.drarenex.totem.data.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PermissionAskingUsbManager::class])
class UsbDetectionTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun attachedBrotherDeviceAsksPermissionThenBecomesReadyAndItsModelIsStored() {
        val driver = ServiceLocator.printerDriver
        compose.waitForIdle()
        assertEquals(PrinterState.NotDetected, driver.state.value)
        // The stored model starts as QL_810W, so a later switch to QL_800 can only come from the
        // attached device.
        assertEquals(PrinterModelPref.QL_810W, runBlocking { ServiceLocator.printerSettingsStore.model.first() })

        // The host attaches the printer: UsbManager lists it, not yet allowed, and the attach
        // broadcast goes out.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val usb = context.getSystemService(UsbManager::class.java)
        val device = brotherUsbDevice("Brother QL-800")
        // Passing false lists the device without permission, which is what makes the driver ask.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // The driver asks first and then publishes Connecting through its state flows.
        compose.await { PermissionAskingUsbManager.asked != null }
        compose.await { driver.state.value == PrinterState.Connecting }

        // The user allows it: the system answers through the app's PendingIntent with its extras.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // The grant is recorded on the shadow first, so a driver that checks hasPermission after
        // the answer finds it allowed.
        PermissionAskingUsbManager.asked!!.send(context, 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Ready carries the product name and the serial returned by brotherUsbDevice's serial
        // reader.
        compose.await { driver.state.value == PrinterState.Ready("Brother QL-800", USB_SERIAL) }
        compose.await {
            runBlocking { ServiceLocator.printerSettingsStore.model.first() } == PrinterModelPref.QL_800
        }
    }
}

/** UsbManager whose permission request keeps the PendingIntent the system answers through. */
@Implements(UsbManager::class)
class PermissionAskingUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // Keeps the intent instead of showing anything; nothing is answered until the test sends
        // it.
        asked = pi
    }

    companion object {
        /**
         * Held in the companion, so every shadow instance shares it and the test reads it
         * directly.
         */
        var asked: PendingIntent? = null
    }
}
