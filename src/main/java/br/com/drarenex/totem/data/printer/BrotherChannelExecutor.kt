package br.com.drarenex.totem.data.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log

import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.model.PrinterError

import com.brother.sdk.lmprinter.Channel
import com.brother.sdk.lmprinter.MediaInfo
import com.brother.sdk.lmprinter.OpenChannelError
import com.brother.sdk.lmprinter.PrintError
import com.brother.sdk.lmprinter.PrinterDriverGenerator
import com.brother.sdk.lmprinter.PrinterModel
import com.brother.sdk.lmprinter.setting.PrintImageSettings
import com.brother.sdk.lmprinter.setting.QLPrintSettings

import java.io.File
import java.io.FileOutputStream

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Conecta em [Channel], envia o bitmap à impressora QL e fecha o canal.
 *
 * O `QLPrintSettings.labelSize` é definido a partir do `mediaInfo.qlLabelSize` que o driver
 * reporta no status da impressora (padrão `RollW62` quando não disponível).
 */
internal object BrotherChannelExecutor {

    private const val TAG = "BrotherChannelExec"

    /**
     * Densidade nominal da impressora (dpi).
     */
    private const val DPI = 300

    /**
     * Margens físicas descontadas em cada borda da etiqueta ao calcular a área imprimível
     * em [scaleToLabel].
     */
    private const val PRINTER_MARGIN_CROSS_MM = 2   // eixo X (largura da mídia)
    private const val PRINTER_MARGIN_FEED_MM  = 3   // eixo Y (direção de alimentação)

    suspend fun execute(
        context: Context,
        channel: Channel,
        job: PrintJob,
        channelLabel: String,
        model: PrinterModel,
    ): PrintResult = withContext(Dispatchers.IO) {
        val openResult = PrinterDriverGenerator.openChannel(channel)
        val openError = openResult.error
        // A null error and an explicit NoError are both treated as a successful open.
        if (openError != null && openError.code != OpenChannelError.ErrorCode.NoError) {
            Log.w(
                TAG,
                "openChannel ($channelLabel) falhou — código: ${openError.code} | sugestão: ${openError.errorRecoverySuggestion}",
            )
            val error = when (openError.code) {
                OpenChannelError.ErrorCode.InsufficientPermissions ->
                    PrinterError.USB_PERMISSION_DENIED
                // A timeout while opening is reported as OFFLINE, the same as a missing driver.
                OpenChannelError.ErrorCode.Timeout -> PrinterError.OFFLINE
                else -> PrinterError.UNKNOWN
            }
            return@withContext PrintResult.Failure(
                error,
                "Não foi possível conectar à impressora ($channelLabel ${openError.code}). ${openError.errorRecoverySuggestion}",
            )
        }
        val driver = openResult.driver
            ?: return@withContext PrintResult.Failure(
                PrinterError.OFFLINE,
                "Driver não disponível após abrir canal $channelLabel.",
            )

        try {
            val status = driver.getPrinterStatus()
            val mediaInfo = status.printerStatus?.mediaInfo
            // RollW62 is used when the status has no media info or no QL label size.
            val labelSize = mediaInfo?.qlLabelSize ?: QLPrintSettings.LabelSize.RollW62
            Log.d(
                TAG,
                "Status da impressora: errorCode=${status.printerStatus?.errorCode} | " +
                    "mídia=${mediaInfo?.mediaType} | largura=${mediaInfo?.width_mm}mm | " +
                    "altura=${if (mediaInfo?.isHeightInfinite == true) "∞" else "${mediaInfo?.height_mm}mm"} | " +
                    "QLLabelSize=$labelSize (raw=${mediaInfo?.qlLabelSize_raw})",
            )

            // skipPostProcessing: o bitmap é enviado como veio, sem remoção de gaps nem recorte.
            val jobBitmap = if (job.skipPostProcessing) {
                Log.d(TAG, "skipPostProcessing=true — bitmap enviado sem gap removal nem scaleToLabel")
                job.bitmap
            } else {
                // 1) remove espaços em branco internos
                // 2) recorta para a proporção da área imprimível da mídia reportada pela impressora
                scaleToLabel(removeBlankGaps(job.bitmap), mediaInfo)
            }

            val settings = QLPrintSettings(model).apply {
                this.labelSize = labelSize
                this.autoCut = true
                this.cutAtEnd = true
                this.numCopies = job.copies
                this.workPath = context.cacheDir.absolutePath
                // Because the bitmap was already cropped to the printable aspect, fitting it to
                // the page does not leave a blank band along one axis.
                this.scaleMode = PrintImageSettings.ScaleMode.FitPageAspect
                this.printOrientation = PrintImageSettings.Orientation.Portrait
                this.hAlignment = PrintImageSettings.HorizontalAlignment.Left
                this.vAlignment = PrintImageSettings.VerticalAlignment.Top
            }
            // Each job overwrites the same file, so only the most recent label is kept.
            dumpBitmapForDebug(context, jobBitmap)
            val err = driver.printImage(jobBitmap, settings)
            // Only bitmaps created here are recycled. Both helpers may return their input
            // unchanged, and the identity check keeps the caller's job.bitmap usable.
            if (jobBitmap !== job.bitmap) jobBitmap.recycle()
            mapPrintError(err)
        } finally {
            // This runs even when getPrinterStatus or printImage throws, so the channel opened
            // above is always closed once a driver exists.
            driver.closeChannel()
        }
    }

    /**
     * Faz centre-crop do bitmap para o aspect ratio da área imprimível da mídia (dimensões
     * reportadas menos as margens), sem distorcer. Retorna o bitmap original quando não há
     * dimensões de mídia utilizáveis (mídia ausente, contínua ou com medidas não positivas)
     * ou quando a proporção já coincide.
     */
    private fun scaleToLabel(src: Bitmap, mediaInfo: MediaInfo?): Bitmap {
        if (mediaInfo == null) return src
        val mediaW = mediaInfo.width_mm
        if (mediaW <= 0 || mediaInfo.isHeightInfinite) return src
        val mediaH = mediaInfo.height_mm
        if (mediaH <= 0) return src

        // Área imprimível: mídia menos as margens de cada borda (mínimo 1mm).
        val drawableWMm = (mediaW - PRINTER_MARGIN_CROSS_MM * 2).coerceAtLeast(1)
        val drawableHMm = (mediaH - PRINTER_MARGIN_FEED_MM  * 2).coerceAtLeast(1)
        val targetAspect   = drawableWMm.toFloat() / drawableHMm.toFloat()
        val originalAspect = src.width.toFloat() / src.height.toFloat()
        // Aspect ratios within 0.005 are treated as equal, so a crop of a pixel or two is skipped.
        if (abs(targetAspect - originalAspect) < 0.005f) {
            Log.d(TAG, "scaleToLabel: bitmap já na proporção da área imprimível — sem corte")
            return src
        }

        // Centre-crop: corta o eixo excedente. Conteúdo central preservado.
        val cropW: Int
        val cropH: Int
        val cropX: Int
        val cropY: Int
        if (originalAspect > targetAspect) {
            // Example: 62x100mm media gives a 58x94mm printable area, so the target aspect is
            // about 0.617. An 800x1000 bitmap (0.8) keeps its height, becomes 617px wide and is
            // cropped from x=91.
            cropH = src.height; cropW = (src.height * targetAspect).toInt()
            cropX = (src.width - cropW) / 2; cropY = 0
        } else {
            // A bitmap narrower than the target keeps its full width, and the height is trimmed
            // equally from the top and bottom.
            cropW = src.width; cropH = (src.width / targetAspect).toInt()
            cropX = 0; cropY = (src.height - cropH) / 2
        }
        val out = Bitmap.createBitmap(src, cropX, cropY, cropW, cropH)
        Log.d(TAG, "scaleToLabel: ${src.width}x${src.height} (aspect ${"%.3f".format(originalAspect)}) " +
            "→ ${cropW}x${cropH} (aspect ${"%.3f".format(targetAspect)}, recorte $cropX,$cropY, " +
            "alvo imprimível ${drawableWMm}x${drawableHMm}mm de mídia ${mediaW}x${mediaH}mm)")
        return out
    }

    private fun mapPrintError(error: PrintError?): PrintResult {
        // A null PrintError is reported as success.
        if (error == null || error.code == PrintError.ErrorCode.NoError) return PrintResult.Success
        Log.w(TAG, "Erro de impressão: ${error.code} — ${error.errorDescription}")
        val mapped = when (error.code) {
            PrintError.ErrorCode.PrinterStatusErrorPaperEmpty,
            PrintError.ErrorCode.PrinterStatusErrorMediaCannotBeFed -> PrinterError.OUT_OF_PAPER
            PrintError.ErrorCode.PrinterStatusErrorCoverOpen -> PrinterError.COVER_OPEN
            PrintError.ErrorCode.PrinterStatusErrorPaperJam -> PrinterError.PAPER_JAM
            PrintError.ErrorCode.ChannelTimeout,
            PrintError.ErrorCode.ChannelErrorStreamStatusError,
            PrintError.ErrorCode.PrinterStatusErrorCommunicationError,
            PrintError.ErrorCode.PrinterStatusErrorPrinterTurnedOff -> PrinterError.OFFLINE
            else -> PrinterError.UNKNOWN
        }
        // When the SDK gives no description, the enum name is used as the message.
        return PrintResult.Failure(mapped, error.errorDescription ?: error.code.name)
    }

    /**
     * Remove gaps horizontais em branco entre a primeira e a última linha com conteúdo do
     * bitmap. Qualquer faixa em branco interna com altura ≥ [minGapPx] é substituída por uma
     * faixa de [spacerPx] px.
     *
     * Uma linha é considerada branca quando todos os seus pixels têm os três canais RGB ≥ 230.
     */
    private fun removeBlankGaps(
        src: Bitmap,
        minGapPx: Int = 80,        // gap interno mínimo a remover
        spacerPx: Int = 16,        // faixa preservada onde ele estava
    ): Bitmap {
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        // Pixel com qualquer canal < 230 conta como conteúdo (não branco).
        val whiteThreshold = 230
        val rowIsWhite = BooleanArray(h)
        for (y in 0 until h) {
            var allWhite = true
            val rowOffset = y * w
            for (x in 0 until w) {
                val px = pixels[rowOffset + x]
                // Only RGB is read, and alpha is ignored. A fully transparent black pixel counts
                // as content.
                val r = (px shr 16) and 0xFF
                val g = (px shr 8) and 0xFF
                val b = px and 0xFF
                if (r < whiteThreshold || g < whiteThreshold || b < whiteThreshold) {
                    allWhite = false
                    break
                }
            }
            rowIsWhite[y] = allWhite
        }

        // Acha topo e base do conteúdo real (primeira/última linha NÃO branca).
        var contentTop = rowIsWhite.indexOfFirst { !it }
        if (contentTop < 0) return src  // tudo em branco
        var contentBottom = rowIsWhite.indexOfLast { !it }
        if (contentBottom < contentTop) return src

        // Encontra faixas brancas INTERNAS (não conta as do topo/fim).
        data class Gap(val start: Int, val endExclusive: Int) {
            val size: Int get() = endExclusive - start
        }
        val gaps = mutableListOf<Gap>()
        var gapStart = -1
        // The scan starts and ends on content rows, so every gap that opens also closes. Blank
        // rows above contentTop and below contentBottom never become gaps.
        for (y in contentTop..contentBottom) {
            if (rowIsWhite[y] && gapStart < 0) {
                gapStart = y
            } else if (!rowIsWhite[y] && gapStart >= 0) {
                gaps.add(Gap(gapStart, y))
                gapStart = -1
            }
        }

        val bigGaps = gaps.filter { it.size >= minGapPx }
        if (bigGaps.isEmpty()) {
            Log.d(TAG, "removeBlankGaps: nenhum gap interno >=${minGapPx}px")
            return src
        }

        // Calcula altura final
        val totalSaved = bigGaps.sumOf { it.size - spacerPx }
        val finalH = h - totalSaved
        // The output is always ARGB_8888, whatever config the source bitmap uses.
        val out = Bitmap.createBitmap(w, finalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)

        // Gaps are ascending and do not overlap, so seg is never negative. The blank rows above
        // the content are copied unchanged in the first segment.
        var srcY = 0
        var dstY = 0
        for (gap in bigGaps) {
            // Copia o trecho do src até o gap
            val seg = gap.start - srcY
            if (seg > 0) {
                canvas.drawBitmap(
                    src,
                    android.graphics.Rect(0, srcY, w, srcY + seg),
                    android.graphics.Rect(0, dstY, w, dstY + seg),
                    null,
                )
                dstY += seg
            }
            // Insere a faixa de espaçamento (já está em branco no canvas)
            dstY += spacerPx
            srcY = gap.endExclusive
        }
        // Trecho final depois do último gap
        val remaining = h - srcY
        // This tail includes any blank rows below contentBottom, which are kept as they are.
        if (remaining > 0) {
            canvas.drawBitmap(
                src,
                android.graphics.Rect(0, srcY, w, h),
                android.graphics.Rect(0, dstY, w, dstY + remaining),
                null,
            )
        }

        Log.i(TAG, "removeBlankGaps: ${h}px → ${finalH}px (${bigGaps.size} gap(s) removido(s), economia ${totalSaved}px)")
        return out
    }

    /**
     * Salva o bitmap que está prestes a ser enviado pra impressora em um arquivo de debug
     * (`cacheDir/last_label.png`). Falhas são apenas registradas no log.
     */
    private fun dumpBitmapForDebug(context: Context, bitmap: Bitmap) {
        runCatching {
            val out = File(context.cacheDir, "last_label.png")
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Log.d(TAG, "bitmap salvo em ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
        }.onFailure { Log.w(TAG, "falha ao salvar bitmap de debug", it) }
    }
}
