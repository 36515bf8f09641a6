/*
 * Listens for print requests on the socket's event stream and prints each requested file on the
 * local driver. Every label is drawn from the embedded HTML template with a generated QR image, at
 * the spec fixed at construction. start subscribes in the caller's scope and flags the socket as
 * printing around each request's batch. printOne renders, wraps the bitmap in a PrintJob and
 * forwards the driver's outcome to the progress holder.
 */
package br.com.drarenex.totem.domain.usecase

import android.graphics.Bitmap
import android.util.Log

import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.LabelSpec
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.render.EmbeddedLabelTemplate
import br.com.drarenex.totem.domain.render.LabelRenderer
import br.com.drarenex.totem.domain.render.toTemplateVariables
import br.com.drarenex.totem.domain.socket.PrintFilePayload
import br.com.drarenex.totem.domain.socket.SocketClient
import br.com.drarenex.totem.domain.socket.SocketEvent
import br.com.drarenex.totem.render.QrCodeUtil
import br.com.drarenex.totem.ui.flow.PrintProgressHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

// Listener do SocketClient.events -> renderiza o bitmap LOCAL (EmbeddedLabelTemplate) ->
// imprime via driver.print(job). A renderizacao sempre vem do template embedded.
class HandlePrintEventUseCase(
    private val socket: SocketClient,
    private val driver: PrinterDriver,
    private val renderer: LabelRenderer,
    private val progress: PrintProgressHolder,
    private val spec: LabelSpec = EmbeddedLabelTemplate.spec,
) {
    /**
     * Each call launches another collector in scope, and collection stops when that scope is
     * cancelled. Because the handler suspends, the next request waits until the current batch
     * finishes.
     */
    fun start(scope: CoroutineScope) {
        socket.events
            .filterIsInstance<SocketEvent.PrintRequest>()
            .onEach { request ->
                socket.setPrinting(true)
                try {
                    // Files go in payload order, and each copy is rendered anew. A file with
                    // copies of 0 or less prints nothing.
                    request.files.forEach { file ->
                        repeat(file.copies) { printOne(file) }
                    }
                } finally {
                    // This runs even if rendering throws or the coroutine is cancelled, so the
                    // printing flag is always cleared.
                    socket.setPrinting(false)
                }
            }
            .launchIn(scope)
    }

    /**
     * A driver failure is only reported, and the remaining copies and files still print. An
     * exception, by contrast, escapes the handler.
     */
    private suspend fun printOne(file: PrintFilePayload) {
        Log.i(TAG, "printOne start: nome='${file.nomeCompleto}' codigo='${file.codigo}' sala='${file.sala}' spec=${spec.widthMm}x${spec.heightMm}mm")
        val bitmap = renderBitmap(file)
        Log.i(TAG, "renderizou bitmap ${bitmap.width}x${bitmap.height} — enviando para driver")
        val job = PrintJob(bitmap = bitmap, spec = spec)
        when (val result = driver.print(job)) {
            is PrintResult.Success -> {
                Log.i(TAG, "PrintResult.Success")
                progress.onPrinted()
            }
            is PrintResult.Failure -> {
                Log.w(TAG, "PrintResult.Failure: ${result.message}")
                progress.onFailed(result.message)
            }
        }
    }

    private suspend fun renderBitmap(file: PrintFilePayload): Bitmap {
        // Conteudo do QR, fallbacks em ordem: qrCodeData, codigo, raw.
        val qrData = file.qrCodeData ?: file.codigo ?: file.raw
        val qrPx = LabelSpec.mmToDots(QR_SIZE_MM, spec.dpi)
        // QR encoding is CPU work, so it runs on Default. The resulting data URI is passed into
        // the template variables.
        val qrDataUri = withContext(Dispatchers.Default) {
            QrCodeUtil.toDataUri(qrData, qrPx)
        }
        return renderer.renderFromHtml(
            html = EmbeddedLabelTemplate.html,
            variables = file.toTemplateVariables(qrDataUri),
            spec = spec,
        )
    }

    companion object {
        private const val TAG = "HandlePrintEvent"
        /**
         * This is the physical QR edge length, which renderBitmap converts to dots using the
         * spec's dpi.
         */
        private const val QR_SIZE_MM = 22
    }
}
