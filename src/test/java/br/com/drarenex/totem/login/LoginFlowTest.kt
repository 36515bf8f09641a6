/*
 * Walks the login screen against AdminBackend's canned responses. It covers form enabling and
 * password masking, the church picker for several churches, and the headers later requests carry.
 * It also covers a failed login followed by a single-church login, and the printer-settings
 * shortcut without a session. The backend rule is ordered before the compose rule so the server
 * answers from the moment MainActivity starts, and backend.requests records every call for the
 * asserts.
 */
package br.com.drarenex.totem.login

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.admin.AdminBackend
import br.com.drarenex.totem.admin.waitForText
import br.com.drarenex.totem.di.ServiceLocator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class LoginFlowTest {

    /**
     * Seeds nothing before launch, so each test starts on the login screen.
     */
    private val backend = AdminBackend(seed = {})

    @get:Rule(order = 0)
    val backendRule = backend.rule

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * ENTRAR stays disabled until both email and password are filled, and each step checks that.
     */
    private fun typeCredentials(user: String, password: String) {
        compose.waitForText("Para configurar o totem", substring = true)
        compose.onNodeWithText("ENTRAR").assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput(user)
        compose.onNodeWithText("ENTRAR").assertIsNotEnabled()
        compose.onNodeWithText("Senha").performTextInput(password)
        compose.onNodeWithText("ENTRAR").assertIsEnabled()
    }

    @Test
    fun severalChurchesPickerSelectsOneAndLaterRequestsCarryIt() {
        typeCredentials("admin.rede", "rede123")
        // The password is hidden until its toggle shows it.
        compose.onNodeWithText("•••••••").assertExists()
        // The toggle's description flips between show and hide, and showing removes the masked
        // text.
        compose.onNodeWithContentDescription("Mostrar senha").performClick()
        compose.onNodeWithText("•••••••").assertDoesNotExist()
        compose.onNodeWithContentDescription("Ocultar senha").performClick()
        compose.onNodeWithText("•••••••").assertExists()

        compose.onNodeWithText("ENTRAR").performScrollTo().performClick()
        compose.waitForText("Selecione a igreja")
        compose.onNodeWithText("Igreja Central").assertExists()
        compose.onNodeWithText("Igreja Sul").assertExists()
        compose.onNodeWithText("Igreja Norte").performClick()
        // The gear appears once a church has been chosen and the login finishes.
        compose.waitForText("⚙")

        // The login is the first recorded request: its query fixes the origin, and its body
        // carries the typed credentials as JSON.
        val login = backend.requests.first()
        assertEquals("/core-api/api/kids/public/login?origem=APP_KIDS_FAMILIA", login.path)
        assertEquals("""{"user":"admin.rede","password":"rede123"}""", login.body.readUtf8())
        val store = ServiceLocator.sessionStore
        runBlocking {
            // The chosen church's oi, token and logo are stored with the session.
            assertEquals("1.2.", store.session.first()?.oi)
            assertEquals("gumga-norte", store.igrejaGumgaToken.first())
            assertEquals("bG9nbw==", store.igrejaLogoBase64.first())
            // The next authenticated call carries the token and the chosen church.
            ServiceLocator.printerCatalogRepository.list()
        }
        // list() is called only to produce one authenticated request whose headers can be read.
        val next = backend.requests.last()
        assertEquals("Bearer tk-rede", next.getHeader("Authorization"))
        assertEquals("1.2.", next.getHeader("oi"))
        assertEquals("gumga-norte", next.getHeader("Gumga-Token"))
    }

    @Test
    fun wrongPasswordShowsMessageThenOneChurchOpensIdentifyAtOnce() {
        // The 1.5 s header delay keeps the request pending long enough for the ENTRANDO… state to
        // show.
        backend.login = AdminBackend.json(401, """{"success":false,"code":"UNAUTHORIZED","message":"Usuário ou senha inválidos."}""")
            .setHeadersDelay(1500, TimeUnit.MILLISECONDS)
        typeCredentials("admin.central", "errada")
        compose.onNodeWithText("ENTRAR").performScrollTo().performClick()
        compose.waitForText("ENTRANDO…")
        compose.waitForText("Usuário ou senha inválidos.")
        // A failed login stores no session.
        runBlocking { assertEquals(null, ServiceLocator.sessionStore.session.first()) }

        // The form is unchanged and only the answer is new, so clicking again retries without
        // retyping.
        backend.login = AdminBackend.json(200, AdminBackend.loginBody(AdminBackend.ONE_CHURCH))
        compose.onNodeWithText("ENTRAR").performScrollTo().performClick()
        compose.waitForText("⚙")
        // With one church the picker is skipped and that church is selected directly.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Selecione a igreja")).fetchSemanticsNodes().isEmpty())
        runBlocking {
            assertEquals("1.1.", ServiceLocator.sessionStore.session.first()?.oi)
            assertEquals("gumga-central", ServiceLocator.sessionStore.igrejaGumgaToken.first())
        }
    }

    @Test
    fun printerSettingsFromLoginAskForLoginFirstAndTopBarGoesBack() {
        compose.waitForText("Para configurar o totem", substring = true)
        compose.onNodeWithText("Configurar impressora").performScrollTo().performClick()
        // Without a session, both lists show a login prompt instead of loading.
        compose.waitForText("Faça login para listar impressoras.")
        compose.waitForText("Faça login para listar templates.")
        // No request reaches the backend on this path.
        assertTrue(backend.requests.isEmpty())
        compose.onNodeWithContentDescription("Voltar").performClick()
        compose.waitForText("Para configurar o totem", substring = true)
    }
}
