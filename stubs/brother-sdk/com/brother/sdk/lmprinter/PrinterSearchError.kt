// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

/** Resultado de uma busca: [code] NoError quando a busca correu até o fim. */
class PrinterSearchError(
    val code: ErrorCode,
    val errorRecoverySuggestion: String? = null,
) {
    enum class ErrorCode { NoError }
}
