package br.com.drarenex.totem.data.printer

import android.content.Intent

import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.model.PrinterState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Wrapper que pode trocar o driver concreto em runtime. Quem observa
 * `state` continua vendo o mesmo Flow — a troca acontece aqui dentro,
 * refletida no mesmo Flow exposto.
 *
 * Quando o transport ou o model muda:
 *   1. Para o driver atual (se já iniciado)
 *   2. Cria novo via factory
 *   3. Re-emite o state do novo driver
 *   4. Re-start se essa instancia já foi iniciada
 *
 * As mudanças são sincronizadas na própria instância.
 */
class SwitchablePrinterDriver(
    initialTransport: PrinterTransport,
    initialModel: PrinterModelPref,
    private val factory: (PrinterTransport, PrinterModelPref) -> PrinterDriver,
) : PrinterDriver {

    private val _state = MutableStateFlow<PrinterState>(PrinterState.NotDetected)
    override val state: StateFlow<PrinterState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var stateJob: Job? = null

    private var currentTransport: PrinterTransport = initialTransport
    private var currentModel: PrinterModelPref = initialModel
    /**
     * The factory runs once here, before init binds this driver's state.
     */
    private var current: PrinterDriver = factory(currentTransport, currentModel)
    private var started: Boolean = false

    init {
        bindState()
    }

    private fun bindState() {
        stateJob?.cancel()
        // Cancelling the previous collector first stops a replaced driver from writing stale
        // states into _state after a switch.
        stateJob = current.state.onEach { _state.value = it }.launchIn(scope)
    }

    @Synchronized
    fun setTransport(transport: PrinterTransport) {
        // An equal transport is a no-op: no stop, no new driver, no restart.
        if (transport == currentTransport) return
        currentTransport = transport
        recreate()
    }

    @Synchronized
    fun setModel(model: PrinterModelPref) {
        if (model == currentModel) return
        currentModel = model
        recreate()
    }

    private fun recreate() {
        // Capture before stopping so the new driver is started only if the old one was running;
        // started itself stays unchanged.
        val wasStarted = started
        if (wasStarted) current.stop()
        current = factory(currentTransport, currentModel)
        bindState()
        if (wasStarted) current.start()
    }

    @Synchronized
    override fun start() {
        started = true
        current.start()
    }

    @Synchronized
    override fun stop() {
        started = false
        current.stop()
    }

    /**
     * Reads current once per call, so a print already running stays on that driver even if a
     * switch replaces it.
     */
    override suspend fun print(job: PrintJob): PrintResult = current.print(job)

    override fun onUsbAttachIntent(intent: Intent) {
        current.onUsbAttachIntent(intent)
    }
}
