// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

import android.graphics.Bitmap
import com.brother.sdk.lmprinter.setting.PrintImageSettings
import java.io.File
import java.io.FileOutputStream

/**
 * Driver de um canal aberto. A impressora stand-in tem um rolo contínuo de 62 mm e "imprime"
 * gravando cada bitmap recebido como PNG numerado (label-0001.png, ...) na pasta da propriedade de
 * sistema `brother.stub.outputDir` (padrão: java.io.tmpdir/brother-stub). Com a propriedade
 * `brother.stub.printError` (nome de um [PrintError.ErrorCode], ex.: PrinterStatusErrorCoverOpen) a
 * impressora responde esse erro e não imprime.
 */
class PrinterDriver internal constructor() {
    @Volatile private var closed = false

    fun getPrinterStatus(): GetStatusResult =
        GetStatusResult(PrinterStatus(PrinterStatus.ErrorCode.NoError, MediaInfo.ROLL_62MM))

    fun printImage(bitmap: Bitmap, settings: PrintImageSettings): PrintError {
        if (closed) return PrintError(PrintError.ErrorCode.ChannelErrorStreamStatusError, "Canal fechado.")
        System.getProperty(PRINT_ERROR_PROPERTY)?.let { return PrintError(PrintError.ErrorCode.valueOf(it)) }
        return runCatching { writePng(bitmap) }.fold(
            { PrintError(PrintError.ErrorCode.NoError) },
            { PrintError(PrintError.ErrorCode.ChannelErrorStreamStatusError, it.message) },
        )
    }

    fun closeChannel() {
        closed = true
    }

    private fun writePng(bitmap: Bitmap) {
        val dir = File(System.getProperty(OUTPUT_DIR_PROPERTY) ?: (System.getProperty("java.io.tmpdir") + "/brother-stub"))
        synchronized(PrinterDriver::class.java) {
            dir.mkdirs()
            val last = dir.list().orEmpty().mapNotNull { FILE_NAME.matchEntire(it)?.groupValues?.get(1)?.toInt() }.maxOrNull() ?: 0
            val out = File(dir, "label-%04d.png".format(last + 1))
            FileOutputStream(out).use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "PNG não gravado: $out" } }
        }
    }

    /** Estado lido da impressora; [mediaInfo] é a mídia carregada. */
    class PrinterStatus(val errorCode: ErrorCode, val mediaInfo: MediaInfo?) {
        enum class ErrorCode { NoError }
    }

    class GetStatusResult(val printerStatus: PrinterStatus?)

    companion object {
        const val OUTPUT_DIR_PROPERTY = "brother.stub.outputDir"
        const val PRINT_ERROR_PROPERTY = "brother.stub.printError"
        private val FILE_NAME = Regex("""label-(\d+)\.png""")
    }
}
