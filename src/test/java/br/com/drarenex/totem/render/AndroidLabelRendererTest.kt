/*
 * Drives AndroidLabelRenderer under Robolectric with native graphics and the PageLoadingWebView
 * shadow, which records each page handed to a WebView and reports it as loaded. The render helper
 * starts renderFromHtml on the main dispatcher and pumps the main looper until the job completes.
 * The tests then read the recorded page to check placeholder substitution and that the WebView was
 * destroyed, and they read the bitmap to check label orientation.
 */
package br.com.drarenex.totem.render

import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.domain.model.LabelSpec
import br.com.drarenex.totem.socket.PageLoadingWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PageLoadingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidLabelRendererTest {

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun render(html: String, vars: Map<String, String>, spec: LabelSpec): Bitmap {
        val renderer = AndroidLabelRenderer(ApplicationProvider.getApplicationContext())
        val job = CoroutineScope(Dispatchers.Main).async { renderer.renderFromHtml(html, vars, spec) }
        // The job only moves forward when the main looper is idled, here in 20 ms steps. There is
        // no deadline, so a render that never completes hangs the test.
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return job.getCompleted()
    }

    @Test
    fun placeholdersTakeEscapedValuesAndUnknownOnesStay() {
        render(
            "<p>\$nome|\${nome}X|\$nomeX|\${falta}|\$falta|\$ 1|\$1|\$a_1</p>",
            mapOf("nome" to "<Ana & \"Bia\" 'C'>", "a_1" to "ok"),
            LabelSpec(62, 90),
        )
        // The value expected once &, <, >, double quote and single quote have each become an HTML
        // entity.
        val value = "&lt;Ana &amp; &quot;Bia&quot; &#39;C&#39;&gt;"
        // $nome and ${nome} both take the escaped value, while $a_1 becomes "ok", so names may
        // hold an underscore and digits. $nomeX, ${falta}, $falta, "$ 1" and "$1" have no matching
        // variable and are left exactly as written.
        assertEquals("<p>$value|${value}X|\$nomeX|\${falta}|\$falta|\$ 1|\$1|ok</p>", PageLoadingWebView.lastData)
        assertTrue("the offscreen WebView is released", PageLoadingWebView.last!!.wasDestroyCalled())
    }

    @Test
    fun landscapeLabelsAreTurnedAndPortraitOnesAreNot() {
        val landscape = LabelSpec(84, 25)
        val turned = render("<p></p>", emptyMap(), landscape)
        // The 84 by 25 spec comes out with its width and height swapped in the bitmap.
        assertEquals(listOf(landscape.heightPx, landscape.widthPx), listOf(turned.width, turned.height))
        val portrait = LabelSpec(62, 90)
        val kept = render("<p></p>", emptyMap(), portrait)
        // The 62 by 90 spec keeps its own width and height.
        assertEquals(listOf(portrait.widthPx, portrait.heightPx), listOf(kept.width, kept.height))
    }
}
