package br.com.drarenex.totem.ui.printtest

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.data.printer.await
import br.com.drarenex.totem.data.printer.openPrintTest
import br.com.drarenex.totem.data.printer.waitForText
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.model.PrinterState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h960dp-mdpi")
class WifiSwitchTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun switchingToWifiSearchesAndTheListedPrinterBecomesReady() {
        System.setProperty("brother.stub.printers", "127.0.0.1|QL-810W|K9WIFI")
        compose.openPrintTest()
        compose.waitForText("Impressora não detectada")

        compose.onNodeWithText("Wi-Fi").performClick()
        compose.waitForText("Impressora pronta • QL-810W")
        assertEquals(PrinterState.Ready("QL-810W", "K9WIFI"), ServiceLocator.printerDriver.state.value)
        // Ready also saves the detected model at once; a read that meets that write can find the
        // settings file while it is being replaced and see the defaults, so this waits for WIFI.
        compose.await { runBlocking { ServiceLocator.printerSettingsStore.transport.first() } == PrinterTransport.WIFI }
        // Once the 5 s search has ended, a new MainActivity starts the driver again: the new search
        // ends with the printer kept.
        Thread.sleep(5_500)
        compose.activityRule.scenario.recreate()
        compose.await { ServiceLocator.printerDriver.state.value == PrinterState.Ready("QL-810W", "K9WIFI") }

        // QL-800 has no Wi-Fi: choosing it brings the transport back to USB and locks the Wi-Fi chip.
        compose.onNodeWithText("QL-800").performClick()
        compose.await { runBlocking { ServiceLocator.printerSettingsStore.transport.first() } == PrinterTransport.USB }
        compose.waitForText("Teste de impressão — Brother QL-800")
        compose.onNodeWithText("Wi-Fi").assertIsNotEnabled()
        compose.waitForText("Impressora não detectada")
    }
}
