/*
 * Immutable UI state with defaults of an undetected printer over USB, plus derived flags for
 * whether printing and Wi-Fi are allowed.
 */
package br.com.drarenex.totem.ui.printtest

import br.com.drarenex.totem.data.printer.PrinterModelPref
import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.model.PrinterState

data class PrintTestUiState(
    val printerState: PrinterState = PrinterState.NotDetected,
    val transport: PrinterTransport = PrinterTransport.USB,
    val model: PrinterModelPref = PrinterModelPref.QL_810W,
    val isPrinting: Boolean = false,
    val lastResult: PrintResult? = null,
    val snackbarMessage: String? = null,
) {
    /**
     * True only when the printer is Ready and no print is running, so a new print is blocked until
     * the current one finishes.
     */
    val canPrint: Boolean
        get() = printerState is PrinterState.Ready && !isPrinting

    /**
     * Comes from the selected model alone, whatever the current transport is.
     */
    val wifiAvailable: Boolean
        get() = model.supportsWifi
}
