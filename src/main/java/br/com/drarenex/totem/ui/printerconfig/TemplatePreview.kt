/*
 * Shows template preview HTML in a classic WebView embedded in Compose at full width and a fixed
 * height. The factory builds the WebView once with fixed settings. Each time update runs, it
 * reloads the given HTML and resolves relative references against a fixed API templates base URL.
 */
package br.com.drarenex.totem.ui.printerconfig

import android.graphics.Color
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Renderiza o HTML de preview do template via `WebView`, com JavaScript
 * desligado e `loadDataWithBaseURL` com base da API.
 */
@Composable
fun TemplateHtmlPreview(
    html: String,
    modifier: Modifier = Modifier,
    height: Dp = 320.dp,
) {
    AndroidView(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        factory = { ctx ->
            WebView(ctx).apply {
                // With scripts off, only static markup and styles render.
                settings.javaScriptEnabled = false
                // Together with the wide viewport, a page wider than the view is scaled down to
                // fit its width.
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.builtInZoomControls = false
                // No cache means each load fetches resources again.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                isHorizontalScrollBarEnabled = false
                setBackgroundColor(Color.WHITE)
            }
        },
        update = { webView ->
            webView.loadDataWithBaseURL(
                "https://stage.example/api/totem/templates/",
                html,
                "text/html",
                "UTF-8",
                null,
            )
        },
    )
}
