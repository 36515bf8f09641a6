// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

/** Resultado de uma impressão: [code] NoError quando a etiqueta foi impressa. */
class PrintError(
    val code: ErrorCode,
    val errorDescription: String? = null,
) {
    enum class ErrorCode {
        NoError,
        PrinterStatusErrorPaperEmpty,
        PrinterStatusErrorMediaCannotBeFed,
        PrinterStatusErrorCoverOpen,
        PrinterStatusErrorPaperJam,
        ChannelTimeout,
        ChannelErrorStreamStatusError,
        PrinterStatusErrorCommunicationError,
        PrinterStatusErrorPrinterTurnedOff,
    }
}
