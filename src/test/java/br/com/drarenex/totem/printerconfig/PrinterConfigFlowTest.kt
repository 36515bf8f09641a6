/*
 * Exercises the admin printer settings screen, starting from a logged-in seed with PIN 1234.
 * Choosing a template loads and stores its HTML preview, saving a printer stores its id and makes
 * the socket join it, and the transport choice is kept. Logging out keeps the printer data, and
 * backend errors show as messages. openSettings walks from the welcome screen through the PIN
 * dialog, and pick opens a dropdown by its placeholder and taps an item. previewHtml searches the
 * window's view tree for the HTML loaded into a WebView.
 */
package br.com.drarenex.totem.printerconfig

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.admin.AdminBackend
import br.com.drarenex.totem.admin.waitForText
import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.di.ServiceLocator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class PrinterConfigFlowTest {

    private val backend = AdminBackend(seed = { AdminBackend.loggedIn(pin = "1234") })

    @get:Rule(order = 0)
    val backendRule = backend.rule

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val store get() = ServiceLocator.sessionStore

    private fun openSettings() {
        compose.waitForText("Bem-vindo")
        compose.onNodeWithText("⚙").performClick()
        compose.waitForText("Acesso administrativo")
        // Replaces the field's text rather than appending, so any prefilled text is overwritten.
        compose.onNodeWithText("PIN").performTextReplacement("1234")
        compose.onNodeWithText("Acessar").performClick()
        compose.waitForText("Configure a impressora")
    }

    /**
     * Scrolls first because the settings form can extend past the window.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun pick(placeholder: String, item: String) {
        compose.waitForText(placeholder)
        click(placeholder)
        compose.waitForText(item)
        // Clicked only after the opened dropdown shows the item.
        compose.onNodeWithText(item).performClick()
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { condition() }

    /**
     * Searches child views depth first and returns the data of the first WebView that has loaded
     * any, or null if none has.
     */
    private fun previewHtml(view: View): String? = when (view) {
        is WebView -> shadowOf(view).lastLoadDataWithBaseURL?.data
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { previewHtml(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun templateAndPrinterAreStoredSocketJoinsSavedPrinterAndTransportIsKept() {
        openSettings()
        pick("Selecione um template", "Etiqueta Kids 84x25")
        compose.waitForText("LANDSCAPE")
        // Read on the UI thread because it walks live views, and polled until the preview holds
        // the template's HTML.
        waitFor { compose.runOnUiThread<String?> { previewHtml(compose.activity.window.decorView) } == "<html><body>ETIQUETA</body></html>" }
        // The template HTML is fetched with the session's bearer token and oi.
        val html = backend.requests.first { it.path == "/checkin-api/api/totem/templates/etiqueta-kids.html" }
        assertEquals("Bearer tk-rede", html.getHeader("Authorization"))
        assertEquals("1.2.", html.getHeader("oi"))
        assertEquals("etiqueta-kids.html", runBlocking { store.printerPrefs.first().templateAtivo })

        pick("Selecione a impressora", "Berçário")
        click("SALVAR CONFIGURAÇÃO")
        compose.waitForText("Configuração salva.")
        // Saving the printer stores its id, 102, in the session.
        assertEquals(102, runBlocking { store.session.first()?.impressoraId })
        // The socket client joins the newly saved printer once the save completes.
        waitFor { "42[\"join\",102]" in backend.socketPackets }

        // The transport dropdown's placeholder is its current value, USB.
        pick("USB", "Wi-Fi")
        compose.waitForText("Wi-Fi")
        compose.waitForIdle()
        // waitForIdle lets the selection's write finish before the store is read.
        assertEquals(PrinterTransport.WIFI, runBlocking { ServiceLocator.printerSettingsStore.transport.first() })
        click("Voltar")
        compose.waitForText("Bem-vindo")
    }

    @Test
    fun logoutAsksFirstKeepsPrinterDataAndLoginReconnectsTheSamePrinter() {
        // Seeds a saved printer and template, so the screen must show both when it opens.
        runBlocking { store.saveImpressoraId(101); store.saveActiveTemplate("etiqueta-kids.html") }
        openSettings()
        // The stored choices are shown again.
        compose.waitForText("RECEPÇÃO KIDS")
        compose.waitForText("ETIQUETA KIDS 84X25")

        click("Sair da aplicação")
        compose.waitForText("Sair da aplicação?")
        compose.onNodeWithText("Cancelar").performClick()
        // Cancel closes the dialog and leaves the session in place.
        compose.waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasText("Sair da aplicação?")).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { store.session.first() } != null)

        // While settings is open, back has a callback to handle.
        assertTrue(compose.runOnUiThread<Boolean> { compose.activity.onBackPressedDispatcher.hasEnabledCallbacks() })
        click("Sair da aplicação")
        compose.onNodeWithText("Sair").performClick()
        compose.waitForText("Para configurar o totem", substring = true)
        // Login is the only entry left: back has nothing to go back to.
        assertTrue(!compose.runOnUiThread<Boolean> { compose.activity.onBackPressedDispatcher.hasEnabledCallbacks() })
        // Logout removes the session but keeps the printer id, template, oi, church token and
        // admin PIN.
        runBlocking {
            assertEquals(null, store.session.first())
            val prefs = store.printerPrefs.first()
            assertEquals(101, prefs.impressoraId)
            assertEquals("etiqueta-kids.html", prefs.templateAtivo)
            assertEquals("1.2.", prefs.oi)
            assertEquals("gumga-norte", store.igrejaGumgaToken.first())
            assertEquals("1234", store.adminPin.first())
        }

        // Logging in again brings the kept printer back onto the socket.
        backend.socketPackets.clear()
        compose.onNodeWithText("Email").performTextInput("admin.rede")
        compose.onNodeWithText("Senha").performTextInput("rede123")
        click("ENTRAR")
        compose.waitForText("Selecione a igreja")
        compose.onNodeWithText("Igreja Norte").performClick()
        compose.waitForText("Bem-vindo")
        // Logging in again and choosing the same church rejoins printer 101 without saving it
        // again.
        waitFor { "42[\"join\",101]" in backend.socketPackets }
    }

    @Test
    fun backendErrorsReachTheScreen() {
        // Each list fails in a different way: a 500 for printers, a dropped connection for
        // templates, and a 404 for the stored template's HTML.
        backend.printers = AdminBackend.json(500, """{"success":false}""")
        backend.templates = AdminBackend.json(200, "").setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        backend.html = AdminBackend.json(404, """{"success":false}""")
        // A stored template makes the screen request its HTML, which is what receives the 404.
        runBlocking { store.saveActiveTemplate("sumiu.html") }
        openSettings()
        // Each failure reaches the screen with its own message.
        compose.waitForText("Erro 500: Server Error")
        compose.waitForText("Sem conexão para listar templates.")
        compose.waitForText("Erro 404: Client Error")
        click("Voltar")
        compose.waitForText("Bem-vindo")
    }
}
