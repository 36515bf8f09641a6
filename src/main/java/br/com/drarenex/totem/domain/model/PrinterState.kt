/*
 * Printer status as four mutually exclusive cases, where only Ready carries device details and
 * Error reuses the PrinterError reasons.
 */
package br.com.drarenex.totem.domain.model

/** Estado conhecido da térmica. */
sealed interface PrinterState {
    data object NotDetected : PrinterState
    data object Connecting : PrinterState
    /**
     * The serial may be null, so a Ready state does not guarantee a known serial.
     */
    data class Ready(val modelName: String, val serial: String?) : PrinterState
    data class Error(val reason: PrinterError) : PrinterState
}
