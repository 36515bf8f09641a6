/*
 * Fixed set of printer failure reasons, used by both PrintResult.Failure and PrinterState.Error.
 */
package br.com.drarenex.totem.domain.model

enum class PrinterError {
    USB_PERMISSION_DENIED,
    COVER_OPEN,
    OUT_OF_PAPER,
    PAPER_JAM,
    OFFLINE,
    UNSUPPORTED_MODEL,
    SDK_NOT_INSTALLED,
    UNKNOWN,
}
