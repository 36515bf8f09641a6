package br.com.drarenex.totem

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.ui.kiosk.KioskController
import br.com.drarenex.totem.ui.navigation.TotemNavGraph
import br.com.drarenex.totem.ui.theme.TotemTheme

/**
 * Única activity do totem: navegação em Compose, modo quiosque e impressora USB. AppCompat, pois o
 * idioma que LocaleApplier passa a AppCompatDelegate.setApplicationLocales só chega a um delegate
 * AppCompat ativo.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TotemTheme { TotemNavGraph() } }
        KioskController.enterKioskMode(this)
        ServiceLocator.printerDriver.start()
        handleUsbAttach(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleUsbAttach(intent)
    }

    private fun handleUsbAttach(intent: Intent?) {
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            ServiceLocator.printerDriver.onUsbAttachIntent(intent)
        }
    }
}
