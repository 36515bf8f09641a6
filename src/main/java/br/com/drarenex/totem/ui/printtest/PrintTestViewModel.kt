/*
 * Drives the printer test screen by merging three flows into one PrintTestUiState, each collected
 * in viewModelScope: printer state from the use case, and transport and model from the settings
 * store. The selection handlers only write to the settings store. The screen sees a new selection
 * when the store's flow emits it back. The two print handlers mark the state as printing, run
 * their use case, then store the result and a snackbar message. The screen clears that message
 * through onSnackbarShown after showing it.
 */
package br.com.drarenex.totem.ui.printtest

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import br.com.drarenex.totem.data.printer.PrinterModelPref
import br.com.drarenex.totem.data.printer.PrinterSettingsStore
import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.usecase.ObservePrinterStateUseCase
import br.com.drarenex.totem.domain.usecase.PrintCalibrationLabelUseCase
import br.com.drarenex.totem.domain.usecase.PrintTestLabelUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * ViewModel da tela de teste da impressora.
 *
 * Combina 3 fontes ao estado da tela:
 * - [ObservePrinterStateUseCase] — estado da impressora
 * - [PrinterSettingsStore.transport] — transporte escolhido
 * - [PrinterSettingsStore.model] — modelo escolhido
 */
class PrintTestViewModel(
    private val driver: PrinterDriver,
    private val printTestLabel: PrintTestLabelUseCase,
    private val printCalibrationLabel: PrintCalibrationLabelUseCase,
    private val printerSettings: PrinterSettingsStore,
    observePrinterState: ObservePrinterStateUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PrintTestUiState())
    val uiState: StateFlow<PrintTestUiState> = _uiState.asStateFlow()

    /**
     * Each collector copies only its own field into the current state, so emissions from the three
     * flows never overwrite one another's fields.
     */
    init {
        // Combina estado + transport + model em um único VM state.
        observePrinterState()
            .onEach { _uiState.update { s -> s.copy(printerState = it) } }
            .launchIn(viewModelScope)

        printerSettings.transport
            .onEach { _uiState.update { s -> s.copy(transport = it) } }
            .launchIn(viewModelScope)

        printerSettings.model
            .onEach { _uiState.update { s -> s.copy(model = it) } }
            .launchIn(viewModelScope)
    }

    fun onTransportSelected(transport: PrinterTransport) {
        val current = _uiState.value.transport
        // Returning early when the choice is unchanged avoids a redundant write to the settings
        // store.
        if (current == transport) return
        // WiFi exige modelo com suporte a WiFi; caso contrário ignora a troca.
        if (transport == PrinterTransport.WIFI && !_uiState.value.model.supportsWifi) return
        // uiState is not touched here; its transport field changes only when
        // printerSettings.transport emits the stored value to the collector set up in init.
        viewModelScope.launch { printerSettings.setTransport(transport) }
    }

    fun onModelSelected(model: PrinterModelPref) {
        val current = _uiState.value.model
        if (current == model) return
        // As with transport, the model field updates only through the printerSettings.model
        // collector.
        viewModelScope.launch { printerSettings.setModel(model) }
    }

    fun onTestPrintClick() {
        // Clicks are ignored whenever canPrint is false.
        if (!_uiState.value.canPrint) return

        // Clearing lastResult before the print runs keeps the previous outcome from showing while
        // this one is pending.
        _uiState.update { it.copy(isPrinting = true, lastResult = null) }
        viewModelScope.launch {
            val result = printTestLabel()
            val message = when (result) {
                is PrintResult.Success -> "Etiqueta impressa com sucesso."
                is PrintResult.Failure -> result.error.toPtBrMessage()
            }
            // Both outcomes end with isPrinting false, the result kept in lastResult and a message
            // queued for the snackbar.
            _uiState.update { it.copy(isPrinting = false, lastResult = result, snackbarMessage = message) }
        }
    }

    fun onCalibrationPrintClick() {
        if (!_uiState.value.canPrint) return

        _uiState.update { it.copy(isPrinting = true, lastResult = null) }
        viewModelScope.launch {
            val result = printCalibrationLabel()
            val message = when (result) {
                is PrintResult.Success -> "Calibração impressa — observe os cantos TL/TR/BL/BR."
                is PrintResult.Failure -> result.error.toPtBrMessage()
            }
            // Same ending as the test print, with a success text that tells the operator to check
            // the four corners.
            _uiState.update { it.copy(isPrinting = false, lastResult = result, snackbarMessage = message) }
        }
    }

    /** Consome a mensagem depois que o snackbar mostrou. */
    fun onSnackbarShown() {
        // Setting the message to null stops the same snackbar from being shown again on the next
        // state emission.
        _uiState.update { it.copy(snackbarMessage = null) }
    }

    /** "Buscar impressora" — reinicia o driver para procurar a impressora de novo. */
    fun onSearchPrinterClick() {
        // The driver is stopped first and then started, giving a full restart even when it was
        // already running.
        driver.stop()
        driver.start()
    }

    /** Repassa ao driver o intent de USB recebido pela Activity. */
    fun onUsbAttachIntent(intent: Intent) {
        driver.onUsbAttachIntent(intent)
    }

    private fun MutableStateFlow<PrintTestUiState>.update(transform: (PrintTestUiState) -> PrintTestUiState) {
        // The state is read and then written: transform gets the current value and its result
        // replaces it.
        value = transform(value)
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is ignored and a PrintTestViewModel is always built from ServiceLocator,
            // so the cast holds only when this factory is asked for that class.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return PrintTestViewModel(
                    driver = ServiceLocator.printerDriver,
                    printTestLabel = ServiceLocator.printTestLabelUseCase,
                    printCalibrationLabel = ServiceLocator.printCalibrationLabelUseCase,
                    printerSettings = ServiceLocator.printerSettingsStore,
                    observePrinterState = ServiceLocator.observePrinterStateUseCase,
                ) as T
            }
        }
    }
}
