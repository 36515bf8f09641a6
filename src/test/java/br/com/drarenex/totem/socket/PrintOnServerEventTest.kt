/*
 * End-to-end check-in run with rules applied in order. First a temp folder for label PNGs, then
 * the node stub server, then a saved session for printer 101 with a USB Brother attached, and
 * finally MainActivity. The test waits for the socket, printer and church config, checks two
 * children in on the server, and waits until both labels are counted and written as PNGs. It then
 * logs out and expects the socket to go offline.
 */
package br.com.drarenex.totem.socket

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.data.printer.await
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.model.PrinterState
import br.com.drarenex.totem.domain.socket.SocketStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PageLoadingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintOnServerEventTest {

    private val labels = TemporaryFolder()
    private val server = StubServer()

    /**
     * The order values matter: the folder and server must exist before setup uses them, and
     * everything must be in place before the activity launches in rule 3.
     */
    @get:Rule(order = 0) val tmp = labels
    @get:Rule(order = 1) val stub = server
    @get:Rule(order = 2) val setup = object : ExternalResource() {
        override fun before() {
            // Points the stub printer output at the temporary folder, which is where the PNG count
            // below looks.
            System.setProperty("brother.stub.outputDir", labels.root.path)
            saveSession(impressoraId = 101)
            attachBrotherUsb()
        }
    }
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun checkInOnServerPrintsEachLabelThroughTheDriverAndLogoutDisconnects() {
        val socket = ServiceLocator.socketClient
        compose.await(20_000) { socket.status.value == SocketStatus.ONLINE }
        compose.await(10_000) { ServiceLocator.printerDriver.state.value is PrinterState.Ready }
        // A session with a church and a printer also loads the church's config (select's rules, language).
        compose.await(10_000) { ServiceLocator.publicConfigCache.bundle.value?.church?.oi == "1.1." }
        // The expected count is set before the check-in so that finished can be judged against 2
        // labels.
        ServiceLocator.printProgressHolder.setExpected(2)

        val res = server.checkIn(guardianId = 1001, familyId = 501, personIds = listOf(2001, 2002))
        // The server answers with one expected label per person: 2 persons give 2.
        assertEquals(2, res.getInt("expectedLabels"))

        compose.await(60_000) { ServiceLocator.printProgressHolder.state.value.finished }
        val state = ServiceLocator.printProgressHolder.state.value
        assertEquals(2, state.printed)
        assertEquals(0, state.failed)
        // listFiles returns null if the folder is missing, so !! fails the test in that case.
        val pngs = labels.root.listFiles { f: File -> f.name.endsWith(".png") }!!
        assertEquals(2, pngs.size)

        runBlocking { ServiceLocator.logoutUseCase() }
        // Logout alone must take the socket to OFFLINE; the test never disconnects it directly.
        compose.await(10_000) { socket.status.value == SocketStatus.OFFLINE }
    }
}
