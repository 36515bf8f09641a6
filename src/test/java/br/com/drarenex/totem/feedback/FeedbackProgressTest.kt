/*
 * Runs check-ins end to end against StubServer with a Brother USB printer attached. It then reads
 * the feedback screen and the PNG files written to a temporary folder. Rule order matters: the
 * folder must exist before its path becomes the printer output dir, and the session, server token
 * and USB device must be in place before MainActivity launches. The single test first prints two
 * labels. After unplugging the printer, it checks that a third check-in fails with a printer
 * message and writes no file.
 */
package br.com.drarenex.totem.feedback

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.model.PrinterState
import br.com.drarenex.totem.domain.socket.SocketStatus
import br.com.drarenex.totem.socket.PageLoadingWebView
import br.com.drarenex.totem.socket.StubServer
import br.com.drarenex.totem.socket.attachBrotherUsb
import br.com.drarenex.totem.socket.saveSession
import br.com.drarenex.totem.data.printer.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PageLoadingWebView::class], qualifiers = "w600dp-h960dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackProgressTest {

    private val labels = TemporaryFolder()
    private val server = StubServer()

    @get:Rule(order = 0) val tmp = labels
    @get:Rule(order = 1) val stub = server
    @get:Rule(order = 2) val setup = object : ExternalResource() {
        override fun before() {
            System.setProperty("brother.stub.outputDir", labels.root.path)
            saveSession(impressoraId = 101, token = server.login())
            attachBrotherUsb()
        }
    }
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * True when any node's text contains the given text, so partial matches such as a progress
     * counter count.
     */
    private fun seen(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Maria Souza (11987654321, 14/03/1985) checks [children] in on identify and select. */
    private fun checkIn(vararg children: String) {
        // Waits for both the search screen and an ONLINE socket before typing anything.
        compose.await(20_000) { seen("PESQUISAR") && ServiceLocator.socketClient.status.value == SocketStatus.ONLINE }
        compose.onNodeWithText("Telefone").performTextInput("11987654321")
        compose.onNodeWithText("Data de nascimento").performTextInput("14031985")
        compose.onNodeWithText("PESQUISAR").performClick()
        // The first child's name appearing means the family was found and the selection list is
        // showing.
        compose.await(20_000) { seen(children.first()) }
        children.forEach { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("CONFIRMAR CHECK-IN").performClick()
    }

    @Test
    fun feedbackShowsTheExpectedLabelsPrintingThenDoneOrFailedAndReturnsToIdentify() {
        compose.await(10_000) { ServiceLocator.printerDriver.state.value is PrinterState.Ready }
        checkIn("Lucas Souza", "Ana Souza")
        // Either counter is accepted because the first label may already be done when the screen
        // is read.
        compose.await(20_000) { seen("Imprimindo 0 de 2") || seen("Imprimindo 1 de 2") }
        compose.await(30_000) { seen("CHECK-IN REALIZADO!") }
        // One PNG per printed label: two children give two files.
        assertEquals(2, labels.root.list()!!.size)
        compose.await(20_000) { seen("PESQUISAR") }

        // The printer is unplugged: the next label fails and the screen says why.
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Takes the first listed device, which is the one attachBrotherUsb plugged in before
        // launch.
        val device = app.getSystemService(UsbManager::class.java)!!.deviceList.values.first()
        // setPackage limits the detach broadcast to the app's own receivers.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(app.packageName))
        compose.await(10_000) { ServiceLocator.printerDriver.state.value == PrinterState.NotDetected }
        checkIn("Pedro Souza")
        compose.await(30_000) { seen("CHECK-IN COM FALHAS") && seen("Impressora não está pronta") }
        // Still two files: the failed label wrote nothing.
        assertEquals(2, labels.root.list()!!.size)
        compose.await(20_000) { seen("PESQUISAR") }
    }
}
