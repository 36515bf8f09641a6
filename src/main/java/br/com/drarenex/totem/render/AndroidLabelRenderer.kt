package br.com.drarenex.totem.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import br.com.drarenex.totem.domain.model.LabelSpec
import br.com.drarenex.totem.domain.render.LabelRenderer

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Rasterizador de etiquetas para Android.
 *
 * Dois modos:
 *  - [renderTestLabel]: gera uma etiqueta de teste programaticamente
 *    (Canvas + QR + texto).
 *  - [renderFromHtml]: monta um WebView, hidrata placeholders com as variáveis
 *    informadas e captura como Bitmap.
 */
class AndroidLabelRenderer(
    private val context: Context,
) : LabelRenderer {

    /**
     * Handler da main looper, usado pra agendar a captura após o settle delay.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun renderTestLabel(
        spec: LabelSpec,
        title: String,
        timestamp: String,
        qrPayload: String,
        deviceId: String,
    ): Bitmap {
        val w = spec.widthPx
        val h = spec.heightPx
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 32f
            textAlign = Paint.Align.CENTER
        }
        val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 24f
            textAlign = Paint.Align.CENTER
        }

        var y = 40f
        // drawText takes the baseline, so adding textSize puts the text top near y. With y = 40,
        // the title baseline is 88, the timestamp baseline is 136, and the QR code starts at 176.
        canvas.drawText(title, w / 2f, y + titlePaint.textSize, titlePaint)
        y += titlePaint.textSize + 16f
        canvas.drawText(timestamp, w / 2f, y + timePaint.textSize, timePaint)
        y += timePaint.textSize + 40f

        // QR — área grande, ~55% do menor lado
        val qrSize = (w.coerceAtMost(h) * 0.55f).toInt()
        val qr = QrCodeUtil.generate(qrPayload, qrSize)
        canvas.drawBitmap(qr, (w - qrSize) / 2f, y, null)

        val footer = "Totem: $deviceId"
        val footerBounds = Rect()
        smallPaint.getTextBounds(footer, 0, footer.length, footerBounds)
        // exactCenterY is negative because the bounds lie above the baseline, so the footer's
        // vertical centre lands 24 px above the bottom edge.
        canvas.drawText(footer, w / 2f, h - 24f - footerBounds.exactCenterY(), smallPaint)

        // The QR pixels are already drawn into bmp, so the source bitmap is released here.
        qr.recycle()
        return bmp
    }

    /**
     * Renderiza o HTML do template com placeholders hidratados usando o
     * WebView offscreen do Android.
     *
     * O HTML é carregado via `loadDataWithBaseURL` e o Bitmap só é capturado
     * depois do `onPageFinished` + um settle delay de [RENDER_SETTLE_MS] ms.
     *
     * **Thread safety**: WebView exige main looper. A função inteira roda em
     * `Dispatchers.Main` — o caller pode invocar de qualquer dispatcher e
     * a corrotina troca pra main automaticamente.
     */
    override suspend fun renderFromHtml(
        html: String,
        variables: Map<String, String>,
        spec: LabelSpec,
    ): Bitmap = withContext(Dispatchers.Main) {
        val w = spec.widthPx
        val h = spec.heightPx
        val hydrated = applyPlaceholders(html, variables)
        // The substitution count is used only in this log line.
        Log.i(TAG, "renderFromHtml: htmlLen=${html.length} vars=${variables.keys} size=${w}x${h} substitutions=${countSubstitutions(html, variables)}")

        // Mapeia largura px (canvas de impressão) ↔ largura CSS do template
        // (que é declarada em mm). Em CSS 1in = 96px, então a largura do body
        // CSS = widthMm × 96/25.4 ≈ 3.78 px/mm. Usamos setInitialScale
        // pra fazer o WebView zoomar a página pra preencher a largura do
        // Bitmap, mantendo a quebra de texto na largura do design.
        val bodyCssWidthPx = (spec.widthMm * 96f / 25.4f).toInt()
        // Example: 50 mm gives a body of 188 CSS px (50 × 96 / 25.4 = 188.97, truncated), so a 400
        // px canvas gives 400 / 188 × 100 = 212%.
        val scalePct = (w.toFloat() / bodyCssWidthPx * 100).toInt()
        Log.i(TAG, "setInitialScale=$scalePct% (canvas ${w}x${h} / body CSS ${bodyCssWidthPx}px)")

        suspendCancellableCoroutine { cont: CancellableContinuation<Bitmap> ->
            val webView = WebView(context).apply {
                settings.javaScriptEnabled = false
                // Não deixa o WebView reescrever o viewport do template.
                settings.loadWithOverviewMode = false
                settings.useWideViewPort = false
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.defaultTextEncodingName = "UTF-8"
                // A software layer makes draw(Canvas) paint the page into the offscreen Bitmap.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                setBackgroundColor(Color.WHITE)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                // Zoom programático pra fazer layout no largura CSS do design
                // e preencher visualmente o Bitmap.
                setInitialScale(scalePct)
                // Layout fixo no tamanho do Bitmap
                measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
                )
                layout(0, 0, w, h)
            }

            webView.webViewClient = object : WebViewClient() {
                private var captured = false

                override fun onPageFinished(view: WebView, url: String?) {
                    // onPageFinished can fire more than once for the same WebView; only the first
                    // call schedules a capture.
                    if (captured) return
                    captured = true
                    Log.i(TAG, "onPageFinished url=$url — agendando captura")
                    // Settle delay — Chromium precisa de ao menos 1 frame de
                    // pintura depois do onPageFinished.
                    mainHandler.postDelayed({
                        try {
                            // The view is measured and laid out again at the Bitmap size just
                            // before drawing, so the capture has exactly w × h regardless of
                            // layout changes during loading.
                            view.measure(
                                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
                            )
                            view.layout(0, 0, w, h)
                            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            Canvas(bitmap).apply {
                                drawColor(Color.WHITE)
                                view.draw(this)
                            }
                            Log.i(TAG, "captura concluída: ${bitmap.width}x${bitmap.height}")
                            val finalBmp = rotateIfLandscape(bitmap, spec)
                            // Resumes only while the caller still waits; after cancellation the
                            // bitmap is not delivered.
                            if (cont.isActive) cont.resume(finalBmp)
                        } catch (t: Throwable) {
                            Log.e(TAG, "falha na captura do WebView", t)
                            if (cont.isActive) cont.resumeWithException(t)
                        } finally {
                            // The offscreen WebView serves one capture only.
                            view.destroy()
                        }
                    }, RENDER_SETTLE_MS)
                }
            }

            Log.i(TAG, "loadDataWithBaseURL — iniciando")
            webView.loadDataWithBaseURL(
                BASE_URL,
                hydrated,
                "text/html",
                "UTF-8",
                null,
            )

            // runCatching keeps errors from stopLoading or destroy from escaping the cancellation
            // handler.
            cont.invokeOnCancellation {
                Log.w(TAG, "renderFromHtml cancelado")
                runCatching {
                    webView.stopLoading()
                    webView.destroy()
                }
            }
        }
    }

    /**
     * Substitui TODOS os placeholders `$nomeCampo` e `${nomeCampo}` no HTML pelo
     * valor correspondente de [vars]. Placeholders sem valor mantêm o texto
     * original para facilitar diagnóstico na etiqueta impressa.
     *
     * Escapa HTML dos valores (texto cru não vira tag).
     */
    private fun applyPlaceholders(html: String, vars: Map<String, String>): String {
        // Bare names are matched greedily, so in "$nameX" the name is "nameX"; use "${name}X" to
        // put text directly after a value. Only values are escaped, the template HTML is not.
        return VAR_PATTERN.replace(html) { match ->
            val name = match.groupValues[1].ifEmpty { match.groupValues[2] }
            // A name missing from vars leaves the placeholder text unchanged, for example "${x}"
            // stays "${x}".
            val value = vars[name] ?: return@replace match.value
            escapeHtml(value)
        }
    }

    private fun countSubstitutions(html: String, vars: Map<String, String>): Int {
        var count = 0
        for (m in VAR_PATTERN.findAll(html)) {
            val name = m.groupValues[1].ifEmpty { m.groupValues[2] }
            if (vars.containsKey(name)) count++
        }
        return count
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again;
     * "A&B" becomes "A&amp;B".
     */
    private fun escapeHtml(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

    internal fun rotateIfLandscape(src: Bitmap, spec: LabelSpec): Bitmap {
        val isTemplateLandscape = spec.widthMm > spec.heightMm
        if (!isTemplateLandscape) return src
        val m = Matrix().apply { postRotate(90f) }
        // postRotate(90) turns the image clockwise and swaps its dimensions: a 60 × 40 mm label
        // rendered at 480 × 320 px becomes 320 × 480 px.
        val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        Log.i(TAG, "template landscape ${spec.widthMm}x${spec.heightMm}mm — rotacionado 90° CW (${src.width}x${src.height} → ${rotated.width}x${rotated.height})")
        // createBitmap can return src itself, so src is recycled only when a new bitmap was
        // produced.
        if (rotated !== src) src.recycle()
        return rotated
    }

    companion object {
        private const val TAG = "AndroidLabelRenderer"
        /** Aguarda settle do Chromium após onPageFinished pra evitar capturar bitmap incompleto. */
        private const val RENDER_SETTLE_MS = 120L
        /** Base URL usada para resolver URLs relativas do template. */
        private const val BASE_URL = "https://labels.example/api/totem/templates/"
        /**
         * Padrão de placeholder:
         *  - `$nomeCampo`      (bareword — nome campo é [A-Za-z_]\w*)
         *  - `${nomeCampo}`    (chaves)
         * Captura 1 = com chaves (sem $/{}), captura 2 = bareword.
         * NÃO casa "$" solto sem nome.
         */
        private val VAR_PATTERN = Regex("""\$(?:\{([A-Za-z_]\w*)\}|([A-Za-z_]\w*))""")
    }
}
