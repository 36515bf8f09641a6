/*
 * Runs HandlePrintEventUseCase against hand-written fakes. The socket fake lets the test emit
 * events and records every setPrinting change. The renderer fake notes each label's first name and
 * returns a 1x1 bitmap. The driver fake "prints" those names in render order and fails for "Bia".
 * The test emits one request of three files with five copies in total, pumps the main looper until
 * progress counts five results, then checks print order, progress totals and the status sequence.
 */
package br.com.drarenex.totem.socket

import android.graphics.Bitmap
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.LabelSpec
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.model.PrinterError
import br.com.drarenex.totem.domain.model.PrinterState
import br.com.drarenex.totem.domain.render.LabelRenderer
import br.com.drarenex.totem.domain.socket.PrintFilePayload
import br.com.drarenex.totem.domain.socket.SocketClient
import br.com.drarenex.totem.domain.socket.SocketEvent
import br.com.drarenex.totem.domain.socket.SocketStatus
import br.com.drarenex.totem.domain.usecase.HandlePrintEventUseCase
import br.com.drarenex.totem.ui.flow.PrintProgressHolder
import br.com.drarenex.totem.ui.flow.PrintProgressState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HandlePrintEventUseCaseTest {

    private val socket = object : SocketClient {
        override val status = MutableStateFlow(SocketStatus.ONLINE)
        // The buffer of 8 lets the non-suspending tryEmit in the test hand the request over
        // without depending on a collector waiting at that exact moment.
        override val events = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 8)
        val statuses = mutableListOf<SocketStatus>()
        override fun connect(impressoraId: Int) = Unit
        override fun disconnect() = Unit
        // Every change is appended to statuses, so the test sees the whole sequence and not only
        // the final value.
        override fun setPrinting(printing: Boolean) {
            status.value = if (printing) SocketStatus.PRINTING else SocketStatus.ONLINE
            statuses += status.value
        }
    }
    private val printed = mutableListOf<String>()
    private val driver = object : PrinterDriver {
        override val state = MutableStateFlow<PrinterState>(PrinterState.Ready("QL-810W", null))
        override fun start() = Unit
        override fun stop() = Unit
        override suspend fun print(job: PrintJob): PrintResult {
            // Takes the oldest rendered name, so printed follows render order. A print with
            // nothing rendered before it would throw.
            val name = rendered.removeAt(0)
            printed += name
            // Both copies of "Bia" fail with OFFLINE and the message "sem papel"; all other labels
            // succeed.
            return if (name == "Bia") PrintResult.Failure(PrinterError.OFFLINE, "sem papel") else PrintResult.Success
        }
    }
    /**
     * Declaring this after driver is fine, because it is read only when print runs, not when
     * driver is built.
     */
    private val rendered = mutableListOf<String>()
    private val renderer = object : LabelRenderer {
        override suspend fun renderFromHtml(html: String, variables: Map<String, String>, spec: LabelSpec): Bitmap {
            rendered += variables.getValue("primeiroNome")
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        // The test-label path is never expected here and throws if reached.
        override fun renderTestLabel(spec: LabelSpec, title: String, timestamp: String, qrPayload: String, deviceId: String) =
            throw UnsupportedOperationException()
    }

    /**
     * Positional arguments: first name, code "1", then all flags false and copies last.
     */
    private fun file(nome: String, copies: Int) = PrintFilePayload(nome, null, "1", null, null, null, emptyList(),
        false, false, false, false, false, null, null, null, copies, "{}")

    @Test
    fun eachFilePrintsItsCopiesAndEveryResultIsCounted() {
        // 5 is the total copies requested: 2 for Ana, 2 for Bia and 1 for Caio.
        val progress = PrintProgressHolder().apply { setExpected(5) }
        HandlePrintEventUseCase(socket, driver, renderer, progress).start(CoroutineScope(Dispatchers.Main))
        // Idling lets the coroutines started on the main dispatcher run to their collection point
        // before the request is emitted.
        shadowOf(Looper.getMainLooper()).idle()

        socket.events.tryEmit(SocketEvent.PrintRequest(listOf(file("Ana", 2), file("Bia", 2), file("Caio", 1))))
        val deadline = System.currentTimeMillis() + 20_000
        // Stops once printed plus failed reaches 5, or after 20 s of wall time; on timeout the
        // assertions below report what was reached.
        while (progress.state.value.let { it.printed + it.failed } < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }

        // A failed label is counted with its reason and the next copies and files still print.
        assertEquals(listOf("Ana", "Ana", "Bia", "Bia", "Caio"), printed)
        // Printed is 3 (two Ana copies plus Caio) and failed is 2 (both Bia copies). lastError
        // holds the failure's message.
        assertEquals(PrintProgressState(expected = 5, printed = 3, failed = 2, lastError = "sem papel"), progress.state.value)
        // The socket reports PRINTING once and ONLINE once for the whole request, not once per
        // file or copy.
        assertEquals(listOf(SocketStatus.PRINTING, SocketStatus.ONLINE), socket.statuses)
    }
}
