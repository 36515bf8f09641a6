/*
 * Runs MainActivity against the node stub server, using a session whose token comes from a real
 * login. It follows the connection banner on the identify screen as the socket goes online, then
 * loses the server, then is logged out. Along the way it checks that the check-in confirm button
 * on the selection screen is enabled only while the socket is online.
 */
package br.com.drarenex.totem.status

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.socket.SocketStatus
import br.com.drarenex.totem.socket.StubServer
import br.com.drarenex.totem.socket.saveSession
import br.com.drarenex.totem.data.printer.await
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h960dp-mdpi")
class SocketStatusTest {

    private val server = StubServer()

    @get:Rule(order = 1) val stub = server
    /**
     * Runs after the server rule, because the login call inside it needs the server up.
     */
    @get:Rule(order = 2) val setup = object : ExternalResource() {
        override fun before() = saveSession(impressoraId = 101, token = server.login())
    }
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * True when any node contains the text, without asserting on it, so it can sit inside await
     * conditions.
     */
    private fun seen(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private val banners = listOf("Conectando…", "Reconectando…", "Sem conexão com o servidor de impressão")
    /**
     * A getter, so the node is looked up again at each use; hasClickAction narrows the match to
     * the clickable node carrying that text.
     */
    private val confirm get() = compose.onNode(hasText("CONFIRMAR CHECK-IN") and hasClickAction())

    @Test
    fun bannerOnIdentifyFollowsTheSocketAndSelectConfirmNeedsItOnline() {
        compose.await(20_000) { seen("PESQUISAR") && ServiceLocator.socketClient.status.value == SocketStatus.ONLINE }
        compose.waitForIdle()
        // Online on the identify screen means none of the three banners is shown.
        banners.forEach { assertFalse(it, seen(it)) }

        compose.onNodeWithText("Telefone").performTextInput("11987654321")
        compose.onNodeWithText("Data de nascimento").performTextInput("14031985")
        compose.onNodeWithText("PESQUISAR").performClick()
        // Searching by that phone and birth date leads to the selection screen showing "Lucas
        // Souza".
        compose.await(20_000) { seen("Lucas Souza") }
        confirm.assertIsEnabled()

        // Stopping the stub server drops the socket while the selection screen is open.
        server.after()
        compose.await(20_000) { seen("Socket Desconectado") }
        // With the socket down, confirm must be disabled.
        confirm.assertIsNotEnabled()

        compose.onNodeWithText("VOLTAR").performClick()
        // Back on the identify screen with the server still gone, the banner must read
        // "Reconectando…" within 30 s.
        compose.await(30_000) { seen("PESQUISAR") && seen("Reconectando…") }

        runBlocking { ServiceLocator.logoutUseCase() }
        // After logout the banner switches to the message for having no print server connection.
        compose.await(10_000) { seen("Sem conexão com o servidor de impressão") }
    }
}
