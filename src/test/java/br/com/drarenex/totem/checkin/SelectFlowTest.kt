/*
 * Drives the select screen in MainActivity with the Engine.IO handshake enabled, so the print
 * socket reaches ONLINE and confirm can be used. openSelect loads the church config for 1.1. and
 * printer 101 through the real use case. It then identifies a guardian whose five children cover
 * each display case and waits for both the list and the socket. The tests toggle children, submit,
 * and follow the feedback screen, the failure dialog and the return to identify, advancing the
 * Compose main clock for the timed steps.
 */
package br.com.drarenex.totem.checkin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.child
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.iso
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.json
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.lookupBody
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.socket.SocketStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h800dp-mdpi")
class SelectFlowTest {
    /**
     * Default arguments: socket on and printer 101 saved in the session.
     */
    private val backend = CheckinBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun waitText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Counts the nodes described as Selecionada, which are the checkmarks on selected rows.
     */
    private fun checks() = compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Selecionada")).fetchSemanticsNodes().size

    /** Identifies Maria with the church config loaded (ages 1..12, no re-check-in) and waits for select. */
    private fun openSelect() {
        // The children are aged 8, 1, and a day short of 1. One is 6 and has already checked in,
        // and one has no birth date but has a room.
        backend.lookup = { _, _ ->
            json(lookupBody("Maria Souza", listOf(
                child(2001, "Lucas Souza", iso(8)), child(2002, "Ana Souza", iso(1)),
                child(2003, "Pedro Souza", iso(1, days = 1)), child(2005, "Julia Souza", iso(6), ativo = true),
                child(2008, "Bia Souza", null, sala = "Berçário"),
            ).joinToString(",")))
        }
        // Loaded before the search so the list is built with the age limits and the no-re-check-in
        // rule. The rules test shows that with no cached config nothing is disabled.
        runBlocking { ServiceLocator.loadPublicConfigUseCase("1.1.", 101) }
        // Waits for the identify form before typing into it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Telefone")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Telefone")).performTextInput("11987654321")
        compose.onNode(hasSetTextAction() and hasText("Data de nascimento")).performTextInput("14031985")
        compose.onNodeWithText("PESQUISAR").performClick()
        waitText("Lucas Souza")
        // Confirm stays disabled until the print socket is online.
        compose.waitUntil(15_000) { ServiceLocator.socketClient.status.value == SocketStatus.ONLINE }
    }

    @Test
    fun selectTogglesConfirmsAndFeedbackReturnsToAFreshIdentify() {
        openSelect()
        compose.onNodeWithText("Maria Souza").assertExists()
        compose.onNodeWithText("8 anos").assertExists()
        compose.onNodeWithText("1 ano").assertExists()
        compose.onNodeWithText("Abaixo da idade mínima (1)").assertExists()
        compose.onNodeWithText("Checkin já realizado").assertExists()
        compose.onNodeWithText("Berçário").assertExists()

        compose.onNodeWithText("CONFIRMAR CHECK-IN").performClick()
        compose.onNodeWithText("Selecione pelo menos uma criança para o check-in.").assertExists()
        // Disabled rows do not toggle. The child below the minimum age and the one already checked
        // in leave zero checks.
        compose.onNodeWithText("Pedro Souza").performClick()
        compose.onNodeWithText("Julia Souza").performClick()
        assertEquals(0, checks())
        compose.onNodeWithText("Lucas Souza").performClick()
        compose.onNodeWithText("Ana Souza").performClick()
        // Tapping the undated child twice leaves it unselected, so 2 checks remain.
        compose.onNodeWithText("Bia Souza").performClick()
        compose.onNodeWithText("Bia Souza").performClick()
        assertEquals(2, checks())
        compose.shot("select-picked")

        compose.onNodeWithText("CONFIRMAR CHECK-IN").performClick()
        // Feedback starts at 0 printed of 2 expected.
        waitText("Imprimindo 0 de 2…")
        compose.shot("feedback")
        // Exactly one POST is made, carrying both selected ids.
        assertEquals("""{"guardianId":1001,"familyId":501,"printerId":101,"personIds":[2001,2002]}""", backend.submitted.single())
        assertEquals(2, ServiceLocator.printProgressHolder.state.value.expected)

        // Advancing the clock 5 s moves feedback back to identify, and print progress, flow state
        // and the fields are cleared.
        compose.mainClock.advanceTimeBy(5_000)
        waitText("Para realizar o check-in, localize seu cadastro")
        assertEquals(0, ServiceLocator.printProgressHolder.state.value.expected)
        assertNull(ServiceLocator.checkinFlowState.get())
        compose.onNodeWithText("(11) 98765-4321").assertDoesNotExist()
        // Back on a fresh identify screen, the activity finishes.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun requestErrorsFailureDialogAndPartialSuccess() {
        openSelect()
        compose.onNodeWithText("Lucas Souza").performClick()
        // The 500 message appears on the select screen itself.
        backend.submit = { json("{}", 500) }
        compose.onNodeWithText("CONFIRMAR CHECK-IN").performClick()
        waitText("Erro 500: Server Error")

        // success false with only failures opens the failure dialog.
        backend.submit = { json("""{"success":false,"data":{"successfulCheckins":[],"failedCheckins":[{"personId":2001,"name":"Lucas Souza","reason":"Checkin já realizado"}]}}""") }
        compose.onNodeWithText("CONFIRMAR CHECK-IN").performClick()
        waitText("Lucas Souza: Checkin já realizado")
        compose.shot("select-failure-dialog")
        // 30 s of clock closes the dialog on its own, and the screen stays on select.
        compose.mainClock.advanceTimeBy(30_000)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Lucas Souza: Checkin já realizado")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("CONFIRMAR CHECK-IN").assertExists()

        // The second child is added to the existing selection.
        compose.onNodeWithText("Ana Souza").performClick()
        backend.submit = { json("""{"success":true,"data":{"successfulCheckins":[{"personId":2002,"name":"Ana Souza","codigoEtiqueta":9}],
            "failedCheckins":[{"personId":2001,"name":"Lucas Souza","reason":"Checkin já realizado"}]},"expectedLabels":1}""") }
        compose.onNodeWithText("CONFIRMAR CHECK-IN").performClick()
        waitText("Lucas Souza: Checkin já realizado")
        // On partial success the dialog stays open and the submitting label is not shown.
        compose.onNodeWithText("IMPRIMINDO...").assertDoesNotExist()
        // Once the dialog closes after 30 s, feedback opens expecting only the one success.
        compose.mainClock.advanceTimeBy(30_000)
        waitText("Imprimindo 0 de 1…")
        assertEquals(1, ServiceLocator.printProgressHolder.state.value.expected)
    }
}
