/*
 * Drives the identify screen end to end in MainActivity under Robolectric, with native graphics
 * and a fixed 800x1280 dp window. It runs against the mock backend with the socket off. The
 * RuleChain starts the backend before the activity, so the session is already seeded when the app
 * launches. Helpers wait up to 15 s for text, find editable fields by their label, and type and
 * search in one step, and the tests walk the found, not-found, error and no-children paths through
 * to registration.
 */
package br.com.drarenex.totem.checkin

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.child
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.iso
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.json
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.lookupBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class IdentifyFlowTest {
    // No Socket.IO here: the print socket stays offline, which disables the select screen's confirm.
    private val backend = CheckinBackend(socket = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule makes the backend's before() run first and its after() run last, once the activity
     * has closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Polls the semantics tree until some node shows the text. With substring set, a long heading
     * matches by its opening words.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Adding hasSetTextAction picks out the editable field, not just any node that shows the label
     * text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun typeAndSearch(phone: String, dob: String) {
        // Replaces the text instead of appending, so earlier input does not stay in the field.
        field("Telefone").performTextReplacement(phone)
        field("Data de nascimento").performTextReplacement(dob)
        compose.onNodeWithText("PESQUISAR").performClick()
    }

    @Test
    fun guardianWithChildrenOpensSelectAndBackClearsTheFields() {
        backend.lookup = { phone, dob ->
            if (phone == "11987654321" && dob == "1985-03-14")
                json(lookupBody("Maria Souza", child(2001, "Lucas Souza", iso(8)))) else CheckinBackend.notFound()
        }
        // Waits for the identify heading, since the first screen only appears after startup.
        waitText("Para realizar o check-in", substring = true)
        // Raw digits are typed here, and the masks show the formatted values checked next.
        field("Telefone").performTextInput("11987654321")
        field("Data de nascimento").performTextInput("14031985")
        compose.onNodeWithText("(11) 98765-4321").assertExists()
        compose.onNodeWithText("14/03/1985").assertExists()
        compose.shot("identify-filled")
        compose.onNodeWithText("PESQUISAR").performClick()
        waitText("Lucas Souza")
        compose.shot("select")
        compose.onNodeWithText("Maria Souza").assertExists()
        // Confirm stays disabled because the socket is off.
        compose.onNodeWithText("CONFIRMAR CHECK-IN").assertIsNotEnabled()
        // VOLTAR returns to identify with both fields emptied.
        compose.onNodeWithText("VOLTAR").performClick()
        waitText("Para realizar o check-in", substring = true)
        compose.onNodeWithText("(11) 98765-4321").assertDoesNotExist()
        compose.onNodeWithText("14/03/1985").assertDoesNotExist()
    }

    @Test
    fun countryMaskFieldErrorsNotFoundAndOtherErrors() {
        waitText("Para realizar o check-in", substring = true)
        // Opens the country picker from the Brazil chip.
        compose.onNodeWithText("🇧🇷 +55").performClick()
        compose.onNodeWithText("🇺🇾 Uruguai (+598)").performClick()
        // Under Uruguay, 12 typed digits keep 9, shown grouped 3-3-3.
        field("Telefone").performTextInput("123456789012")
        compose.onNodeWithText("123 456 789").assertExists()
        field("Telefone").performTextReplacement("1234567")
        // An invalid month is still masked; validation only runs on search.
        field("Data de nascimento").performTextInput("31131990")
        compose.onNodeWithText("31/13/1990").assertExists()
        compose.onNodeWithText("PESQUISAR").performClick()
        compose.onNodeWithText("Telefone incompleto.").assertExists()
        compose.onNodeWithText("Data de nascimento inválida.").assertExists()
        compose.shot("identify-field-errors")
        // No lookup reached the server while the fields were invalid.
        assertEquals(0, backend.requests.count { it.path!!.startsWith("/checkin-api/api/totem/checkin") })

        typeAndSearch("12345678", "01011990")
        waitText("Cadastro não encontrado")
        compose.shot("identify-not-found")
        // The query carries the raw digits and the date converted to ISO.
        assertEquals("/checkin-api/api/totem/checkin?phoneNumber=12345678&dob=1990-01-01", backend.requests.last().path)
        compose.onNodeWithText("OK").performClick()

        // The same fields are searched again, and the 500 brings up a generic alert with the
        // status and reason.
        backend.lookup = { _, _ -> json("{}", 500) }
        compose.onNodeWithText("PESQUISAR").performClick()
        waitText("Atenção")
        compose.onNodeWithText("Erro 500: Server Error").assertExists()
    }

    @Test
    fun noChildrenGreetsRegistersAndCancelsAndCadastrarPrefills() {
        backend.lookup = { _, _ -> json(lookupBody("João Pereira")) }
        waitText("Para realizar o check-in", substring = true)
        typeAndSearch("11912345678", "01071990")
        waitText("Olá, João!")
        compose.shot("no-children")
        // Opening registration from the greeting and canceling returns to the greeting. Canceling
        // there goes back to an empty identify screen.
        compose.onNodeWithText("CADASTRAR CRIANÇA").performClick()
        waitText("Dados do responsável")
        compose.onNodeWithText("CANCELAR").performClick()
        waitText("Olá, João!")
        compose.onNodeWithText("CANCELAR").performClick()
        waitText("Para realizar o check-in", substring = true)
        compose.onNodeWithText("(11) 91234-5678").assertDoesNotExist()

        // The fields are filled without searching. CADASTRAR then opens registration prefilled
        // from them: the date on the first step and the phone on the contact step.
        field("Telefone").performTextInput("11912345678")
        field("Data de nascimento").performTextInput("01071990")
        compose.onNodeWithText("CADASTRAR").performClick()
        waitText("Dados do responsável")
        compose.onNodeWithText("01/07/1990").assertExists()
        // Name and gender are filled in before AVANÇAR moves to the contact step.
        field("Nome completo").performTextInput("João Pereira")
        compose.onNodeWithText("Masculino").performClick()
        compose.onNodeWithText("AVANÇAR").performClick()
        waitText("Contato do responsável")
        compose.onNodeWithText("(11) 91234-5678").assertExists()
        compose.shot("register-prefilled")
    }
}
