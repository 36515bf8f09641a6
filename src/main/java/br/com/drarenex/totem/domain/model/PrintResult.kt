/*
 * Outcome of a print, either the singleton Success or a Failure that carries a PrinterError plus
 * message text.
 */
package br.com.drarenex.totem.domain.model

sealed interface PrintResult {
    data object Success : PrintResult
    data class Failure(val error: PrinterError, val message: String) : PrintResult
}
