/*
 * Drives the admin PIN screens against AdminBackend with a seeded logged-in session, so the app
 * opens on the identify screen. The backend rule has order 0 so the seed is stored before
 * MainActivity starts. One test sets the first PIN through the gear, checking the too-short and
 * mismatch errors and that nothing is stored until both pass. The other opens the prompt with five
 * quick taps, changes the PIN and checks that only the new one is accepted.
 */
package br.com.drarenex.totem.admin

import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.di.ServiceLocator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class AdminPinTest {

    private val backend = AdminBackend(seed = { AdminBackend.loggedIn() })

    @get:Rule(order = 0)
    val backendRule = backend.rule

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * performTextReplacement replaces the whole field, so each call sets the value regardless of
     * what an earlier step typed.
     */
    private fun pin(field: String, value: String) = compose.onNodeWithText(field).performTextReplacement(value)

    /**
     * Reads the stored PIN straight from the session store, blocking the test thread until the
     * flow's first value.
     */
    private fun storedPin() = runBlocking { ServiceLocator.sessionStore.adminPin.first() }

    @Test
    fun storedSessionBootsToIdentifyAndGearSetsFirstPin() {
        compose.waitForText("Bem-vindo")
        compose.onNodeWithText("⚙").performClick()
        compose.waitForText("Definir PIN administrativo")
        pin("Novo PIN", "12"); pin("Confirmar PIN", "12")
        compose.onNodeWithText("Cadastrar e acessar").performClick()
        compose.waitForText("O PIN deve ter ao menos 4 dígitos.")
        pin("Novo PIN", "1234"); pin("Confirmar PIN", "1235")
        compose.onNodeWithText("Cadastrar e acessar").performClick()
        compose.waitForText("Os PINs não coincidem.")
        assertEquals(null, storedPin())
        // Only digits are kept, six at most.
        pin("Novo PIN", "12a34567"); pin("Confirmar PIN", "1234567")
        compose.onNodeWithText("Cadastrar e acessar").performClick()
        compose.waitForText("Configure a impressora")
        // The assertion shows how input is filtered: "12a34567" loses the letter, giving 1234567,
        // which is cut to 123456; the confirmation 1234567 cut to six digits matches it.
        assertEquals("123456", storedPin())
    }

    @Test
    fun fiveQuickTapsAskForStoredPinWhichCanBeChanged() {
        // Saved after the rule's seed but before the screen is awaited; 2468 is the PIN that is
        // rejected after the change.
        runBlocking { ServiceLocator.sessionStore.saveAdminPin("2468") }
        compose.waitForText("Bem-vindo")
        // Each click is followed by 150 ms of event time, so the five taps land 150 ms apart.
        compose.onNodeWithText("Bem-vindo").performTouchInput { repeat(5) { click(); advanceEventTime(150) } }
        compose.waitForText("Acesso administrativo")
        pin("PIN", "1111")
        compose.onNodeWithText("Acessar").performClick()
        compose.waitForText("PIN incorreto.")
        compose.onNodeWithText("Alterar PIN").performClick()
        compose.waitForText("Digite o PIN atual para poder alterá-lo.")

        pin("PIN", "2468")
        compose.onNodeWithText("Alterar PIN").performClick()
        compose.waitForText("Digite o novo PIN de 4 a 6 dígitos e confirme.")
        pin("Novo PIN", "9753"); pin("Confirmar PIN", "9753")
        compose.onNodeWithText("Salvar novo PIN").performClick()
        compose.waitForText("Configure a impressora")
        assertEquals("9753", storedPin())

        // Back on identify, the new PIN opens the settings and the old one no longer does.
        compose.onNodeWithText("Voltar").performClick()
        compose.waitForText("Bem-vindo")
        compose.onNodeWithText("⚙").performClick()
        compose.waitForText("Acesso administrativo")
        pin("PIN", "2468")
        compose.onNodeWithText("Acessar").performClick()
        compose.waitForText("PIN incorreto.")
        pin("PIN", "9753")
        compose.onNodeWithText("Acessar").performClick()
        compose.waitForText("Configure a impressora")
    }
}
