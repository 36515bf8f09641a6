// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

/** Abre um canal e devolve o driver da impressora ligada a ele. */
object PrinterDriverGenerator {
    fun openChannel(channel: Channel): Result = Result(PrinterDriver(), OpenChannelError(OpenChannelError.ErrorCode.NoError))

    /** [driver] existe quando o canal abriu; [error] diz por que não abriu. */
    class Result(val driver: PrinterDriver?, val error: OpenChannelError?)
}
