/*
 * Draws a calibration image entirely in code and prints it. invoke logs the spec, builds the
 * bitmap on Dispatchers.Default, wraps it with the same spec in a PrintJob and returns the
 * driver's PrintResult. Every drawing coordinate is in raw pixels derived from spec.widthPx,
 * spec.heightPx and spec.dpi, so the image follows whichever spec is injected.
 */
package br.com.drarenex.totem.domain.usecase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log

import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.LabelSpec
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imprime uma etiqueta de calibração gerada localmente em Canvas (bordas, marcadores nos
 * cantos, cruz central e régua em mm), para conferir tamanho físico e DPI no papel.
 */
class PrintCalibrationLabelUseCase(
    private val driver: PrinterDriver,
    private val spec: LabelSpec = LabelSpec(24, 84),
) {
    /**
     * Suspends while the bitmap is drawn on a background dispatcher, then again inside
     * driver.print, whose result is returned unchanged.
     */
    suspend operator fun invoke(): PrintResult {
        Log.i(
            TAG,
            "calibration print: ${spec.widthMm}x${spec.heightMm}mm @ ${spec.dpi}dpi " +
                "→ ${spec.widthPx}x${spec.heightPx}px",
        )

        // Bitmap é produzido fora da Main thread.
        val bitmap = withContext(Dispatchers.Default) { buildBitmap() }

        val job = PrintJob(
            bitmap = bitmap,
            spec = spec,
        )
        return driver.print(job)
    }

    private fun buildBitmap(): Bitmap {
        val w = spec.widthPx
        val h = spec.heightPx
        // createBitmap throws IllegalArgumentException when widthPx or heightPx is zero or
        // negative, so the spec must yield positive pixel sizes.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // Borda em toda a área, na resolução exata do spec.
        val border = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }
        // The inset is 3 px, half of the 6 px stroke. The stroke is centred on the rectangle, so
        // without the inset its outer half would be clipped at the bitmap edges.
        canvas.drawRect(3f, 3f, w - 3f, h - 3f, border)

        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 64f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 56f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        // Cantos: marcadores TL/TR/BL/BR.
        val corner = 24f
        val pad = 16f
        canvas.drawRect(pad, pad, pad + corner, pad + corner, Paint().apply { color = Color.BLACK })
        // The label starts 12 px right of the 24 px square. Its baseline at pad + textSize = 80 px
        // keeps the 64 px text below the top inset.
        canvas.drawText("TL", pad + corner + 12f, pad + labelPaint.textSize, labelPaint)

        canvas.drawRect(w - pad - corner, pad, w - pad, pad + corner, Paint().apply { color = Color.BLACK })
        // labelPaint is left-aligned, so the right-hand labels subtract their measured width to
        // end 36 px inside the right inset.
        canvas.drawText("TR", w - pad - 36f - labelPaint.measureText("TR"), pad + labelPaint.textSize, labelPaint)

        canvas.drawRect(pad, h - pad - corner, pad + corner, h - pad, Paint().apply { color = Color.BLACK })
        canvas.drawText("BL", pad + corner + 12f, h - pad - 8f, labelPaint)

        canvas.drawRect(w - pad - corner, h - pad - corner, w - pad, h - pad, Paint().apply { color = Color.BLACK })
        canvas.drawText("BR", w - pad - 36f - labelPaint.measureText("BR"), h - pad - 8f, labelPaint)

        // Centro: cruz + texto "CENTRO".
        val cx = w / 2f
        val cy = h / 2f
        val crossStyle = Paint().apply { color = Color.BLACK; strokeWidth = 4f }
        canvas.drawLine(cx - 30f, cy, cx + 30f, cy, crossStyle)
        canvas.drawLine(cx, cy - 30f, cx, cy + 30f, crossStyle)

        // The baseline is 50 px above the centre, which keeps the text clear of the cross arms
        // that reach 30 px up.
        canvas.drawText("CENTRO", cx, cy - 50f, centerPaint)

        // Régua de mm na lateral esquerda (até onde couber).
        val mmTickPaint = Paint().apply { color = Color.BLACK; strokeWidth = 2f }
        // Converts dpi to pixels per millimetre. At 300 dpi that is about 11.81, which puts the 5
        // mm tick near y = 59.
        val pxPerMm = spec.dpi / 25.4f
        var mm = 5
        // Ticks fall every 5 mm from the bitmap top and stop before the bottom inset. Only
        // multiples of 10 get a label, drawn centred at cx because infoPaint aligns to centre.
        while (mm * pxPerMm < h - pad) {
            val y = mm * pxPerMm
            canvas.drawLine(pad, y, pad + 18f, y, mmTickPaint)
            if (mm % 10 == 0) {
                canvas.drawText("${mm}mm", cx, y - 6f, infoPaint)
            }
            mm += 5
        }

        // Cabeçalho: identifica o formato e a resolução para conferir no papel.
        val header = "spec ${spec.widthMm}x${spec.heightMm}mm  (${w}x${h}px @ ${spec.dpi}dpi)"
        // The baseline lands at 16 + 64 + 50 = 130 px, below the top corner labels.
        canvas.drawText(header, cx, pad + labelPaint.textSize + 50f, infoPaint)

        return bitmap
    }

    companion object {
        private const val TAG = "PrintCalibration"
    }
}
