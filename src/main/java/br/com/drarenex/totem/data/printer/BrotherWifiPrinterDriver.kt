/*
 * Finds a Brother printer on the local network and prints to it over Wi-Fi. start() sets the state
 * to Connecting and runs the SDK network search on an IO-dispatched scope. The search callback
 * stores the first printer found in an atomic reference and publishes Ready. When the search
 * returns, the state is settled to Ready or NotDetected from that reference. print() reads the
 * stored printer, opens a Wi-Fi channel to its IP and delegates to BrotherChannelExecutor. stop()
 * cancels the search and clears the stored printer, so print() fails until a new search finds one.
 */
package br.com.drarenex.totem.data.printer

import android.content.Context
import android.util.Log
import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.model.PrinterError
import br.com.drarenex.totem.domain.model.PrinterState
import com.brother.sdk.lmprinter.Channel
import com.brother.sdk.lmprinter.NetworkSearchOption
import com.brother.sdk.lmprinter.PrinterSearchError
import com.brother.sdk.lmprinter.PrinterSearcher
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Driver de impressora Brother via Wi-Fi.
 *
 * Fluxo:
 *  1. start() dispara PrinterSearcher.startNetworkSearch. Resultado
 *     é publicado em state como Ready(modelName, serial) ou NotDetected.
 *  2. print() cria Channel.newWifiChannel(ip) a partir do último descoberto e executa
 *     a mesma sequência de SDK usada no Channel USB (via BrotherChannelExecutor).
 */
class BrotherWifiPrinterDriver(
    private val context: Context,
    private val model: PrinterModelPref,
    /** Tempo de busca na rede em segundos. */
    private val searchDurationSec: Double = DEFAULT_SEARCH_DURATION_SEC,
) : PrinterDriver {

    private val _state = MutableStateFlow<PrinterState>(PrinterState.NotDetected)
    override val state: StateFlow<PrinterState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var searchJob: Job? = null
    /**
     * Written by the search callback and read by print() and runSearch(). It is set at most once
     * per stored value through compareAndSet and cleared only by stop().
     */
    private val discovered = AtomicReference<DiscoveredPrinter?>(null)

    override fun start() {
        // Skips only while a search is still active. Once a search finishes, calling start() again
        // launches a fresh search and keeps any printer already stored.
        if (searchJob?.isActive == true) return
        _state.value = PrinterState.Connecting
        searchJob = scope.launch {
            runSearch()
        }
    }

    override fun stop() {
        searchJob?.cancel()
        searchJob = null
        // runCatching keeps an exception from the SDK cancel from skipping the reset steps below.
        runCatching { PrinterSearcher.cancelNetworkSearch() }
        // Clearing the stored printer here is what makes print() fail with OFFLINE after stop().
        discovered.set(null)
        _state.value = PrinterState.NotDetected
    }

    override suspend fun print(job: PrintJob): PrintResult {
        val printer = discovered.get()
            ?: return PrintResult.Failure(
                PrinterError.OFFLINE,
                "Impressora WiFi não encontrada na rede.",
            )
        // Uses the IP recorded by the discovery that filled the reference. The label passed to the
        // executor includes that IP.
        val channel = Channel.newWifiChannel(printer.ipAddress)
        return BrotherChannelExecutor.execute(
            context,
            channel,
            job,
            "WiFi ${printer.ipAddress}",
            model.sdkModel,
        )
    }

    private fun runSearch() {
        val option = NetworkSearchOption(searchDurationSec, false)
        // The call returns a result once the search ends, and only then does the code below settle
        // the state.
        val searchResult = PrinterSearcher.startNetworkSearch(context, option) { channel ->
            // Só registra o primeiro descoberto. Compare-and-set evita race com múltiplas
            // notificações quase simultâneas.
            if (discovered.get() == null) {
                val extra = channel.extraInfo
                // The IP falls back to channelInfo. If both are null, the callback returns without
                // recording anything, so a later notification can still fill the reference.
                val ip = extra[Channel.ExtraInfoKey.IpAddress] ?: channel.channelInfo ?: return@startNetworkSearch
                val modelName = extra[Channel.ExtraInfoKey.ModelName] ?: model.displayName
                val serial = extra[Channel.ExtraInfoKey.SerialNubmer]
                val candidate = DiscoveredPrinter(ip, modelName, serial)
                // The null check above is only a fast path. If two callbacks pass it at once, only
                // the one whose compareAndSet succeeds logs the printer and publishes Ready.
                if (discovered.compareAndSet(null, candidate)) {
                    Log.i(
                        TAG,
                        "Impressora WiFi encontrada: model=$modelName ip=$ip serial=$serial",
                    )
                    _state.value = PrinterState.Ready(modelName, serial)
                }
            }
        }
        val error = searchResult.error
        // An error is only logged and does not decide the state. For example, a failed search with
        // a printer stored by an earlier search still ends in Ready.
        if (error != null && error.code != PrinterSearchError.ErrorCode.NoError) {
            Log.w(
                TAG,
                "Falha na busca de impressora WiFi: ${error.code} — ${error.errorRecoverySuggestion}",
            )
        }
        // Se a busca terminar sem nada -> NotDetected. Se há impressora (desta busca ou de uma
        // anterior, que o callback não troca) -> Ready.
        val found = discovered.get()
        _state.value = if (found == null) PrinterState.NotDetected else PrinterState.Ready(found.modelName, found.serial)
    }

    private data class DiscoveredPrinter(
        val ipAddress: String,
        val modelName: String,
        val serial: String?,
    )

    companion object {
        private const val TAG = "BrotherWifiDriver"

        /**
         * Passed to NetworkSearchOption as the search duration in seconds.
         */
        private const val DEFAULT_SEARCH_DURATION_SEC = 5.0
    }
}
