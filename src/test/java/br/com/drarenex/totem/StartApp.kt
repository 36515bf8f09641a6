/*
 * Launches MainActivity under Robolectric with native graphics on a 600x960dp screen and waits for
 * a text named by the start.waitFor property. It then prints every text, field value and content
 * description in the semantics tree and writes a PNG of the decor view. With no properties set, it
 * waits for the login hint and writes target/start.png.
 */
package br.com.drarenex.totem

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its host does (Robolectric launches MainActivity through TotemApplication),
 * prints the texts of the screen shown and saves a PNG screenshot of it.
 * Run: mvn -q test -Dtest=StartApp [-Dstart.screenshot=target/start.png] [-Dstart.waitFor=<text>]
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp-mdpi")
class StartApp {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The default is the login screen's hint, so a run with no property stops on the screen
        // shown when there is no stored session.
        val waitFor = System.getProperty("start.waitFor", "Para configurar o totem")
        compose.waitUntil(15_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText(waitFor, substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        // Depth-first over the unmerged tree, so nested nodes are listed one by one in tree order;
        // descriptions are bracketed to tell them from visible text, and empty field values are
        // skipped.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("=== Screen texts ===")
        texts.forEach(::println)

        val out = File(System.getProperty("start.screenshot", "target/start.png")).absoluteFile
        out.parentFile?.mkdirs()
        // Drawing runs on the UI thread; the class's NATIVE graphics mode is what lets Robolectric
        // render real pixels into the bitmap.
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("=== Screenshot: $out ===")
    }
}
