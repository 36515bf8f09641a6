/*
 * Turns a text payload into a square black-and-white QR bitmap with ZXing, or into a PNG data URI.
 * toDataUri builds on generate and recycles the intermediate bitmap itself, while the bitmap
 * returned by generate belongs to the caller.
 */
package br.com.drarenex.totem.render

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.ByteArrayOutputStream

/**
 * Utilitário de geração de QR code usando ZXing core.
 */
object QrCodeUtil {

    fun generate(payload: String, sizePx: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        val writer = QRCodeWriter()
        // Requesting a sizePx by sizePx matrix makes its cells line up one-to-one with the bitmap
        // pixels filled below.
        val matrix = writer.encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        for (x in 0 until sizePx) for (y in 0 until sizePx) {
            // A set cell is a dark module.
            bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        return bmp
    }

    /** Gera o QR e o converte em data URI `data:image/png;base64,...`. */
    fun toDataUri(payload: String, sizePx: Int): String {
        val bmp = generate(payload, sizePx)
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
        // Only the PNG bytes are needed from here on, so the pixel memory is released at once.
        bmp.recycle()
        return "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }
}
