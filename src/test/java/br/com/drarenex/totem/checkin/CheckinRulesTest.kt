/*
 * Tests the check-in rules beneath the UI. It covers the identify view model's input cleanup and
 * validation, the phone and date masks, the select view model's disabled reasons and submit
 * outcomes, and how the repository maps lookup and submit responses. Each view model is built
 * directly from ServiceLocator singletons, so the rule's before() reset is what keeps the tests
 * apart. The socket stays off, and async results are awaited by pumping the main looper until a
 * state flag changes.
 */
package br.com.drarenex.totem.checkin

import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.child
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.iso
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.json
import br.com.drarenex.totem.checkin.CheckinBackend.Companion.lookupBody
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.model.Church
import br.com.drarenex.totem.domain.model.CheckinFailure
import br.com.drarenex.totem.domain.model.CheckinSubmitOutcome
import br.com.drarenex.totem.domain.model.Crianca
import br.com.drarenex.totem.domain.model.PublicConfig
import br.com.drarenex.totem.domain.model.PublicConfigBundle
import br.com.drarenex.totem.domain.model.Responsavel
import br.com.drarenex.totem.domain.model.TermConsent
import br.com.drarenex.totem.domain.result.ApiResult
import br.com.drarenex.totem.runMainLooperUntil
import br.com.drarenex.totem.ui.components.DateMaskVisualTransformation
import br.com.drarenex.totem.ui.components.PhoneMaskVisualTransformation
import br.com.drarenex.totem.ui.flow.CheckinFlowState
import br.com.drarenex.totem.ui.identify.IdentifyViewModel
import br.com.drarenex.totem.ui.register.Pais
import br.com.drarenex.totem.ui.select.SelectViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CheckinRulesTest {
    /**
     * These tests build view models directly, and the printer connection reaches onSubmit as its
     * boolean argument, so no socket is needed.
     */
    @get:Rule
    val backend = CheckinBackend(socket = false)

    /**
     * Builds a fresh view model on each call, over the shared use case and flow state.
     */
    private fun identify() = IdentifyViewModel(ServiceLocator.findResponsavelUseCase, ServiceLocator.checkinFlowState)

    @Test
    fun identifyValidationAndResultBranches() {
        val vm = identify()
        // Input is cut down to digits and capped by country. Of the 13 digits typed here, Brazil
        // keeps the first 11.
        vm.onPhoneChange("(11) 98765-4321 99")
        assertEquals("11987654321", vm.uiState.value.phoneDigits)
        // Switching country re-caps the digits already entered: Uruguay keeps 9 of the 11.
        vm.onPaisChange(Pais.DEFAULTS.first { it.code == "UY" })
        assertEquals("119876543", vm.uiState.value.phoneDigits)
        vm.onPhoneChange("1198765")
        // Both fields are checked before any request is made. A short phone and an empty date each
        // get their own message.
        vm.search()
        assertEquals("Telefone incompleto.", vm.uiState.value.phoneError)
        assertEquals("Preencha a data de nascimento.", vm.uiState.value.dobError)
        // A valid 8-digit Uruguayan phone clears its error, while day 32 still fails the date.
        vm.onPhoneChange("11987654")
        vm.onDobChange("32/01/1990")
        vm.search()
        assertNull(vm.uiState.value.phoneError)
        assertEquals("Data de nascimento inválida.", vm.uiState.value.dobError)
        // The date is read from its digits, with or without slashes. 31/12/1899 is rejected even
        // though it is a real calendar date.
        vm.onDobChange("31121899")
        vm.search()
        assertEquals("Data de nascimento inválida.", vm.uiState.value.dobError)
        // The app loads the church config on its own as soon as the session has a printer; only
        // lookups count here.
        assertEquals(0, backend.requests.count { it.path!!.startsWith("/checkin-api/api/totem/checkin") })

        // Back on Brazil, 10 digits count as a complete phone.
        vm.onPaisChange(Pais.BR)
        vm.onPhoneChange("1198765432")
        vm.onDobChange("31/12/1990")
        // Every branch also checks that the typed 31/12/1990 reached the server as the ISO date
        // 1990-12-31.
        backend.lookup = { phone, dob ->
            when (phone) {
                "1198765432" -> json(lookupBody("Maria Souza", child(2001, "Lucas Souza", iso(8))))
                "11912345678" -> json(lookupBody("João Pereira"))
                "11900000000" -> json("{}", 500)
                else -> CheckinBackend.notFound()
            }.also { assertEquals("1990-12-31", dob) }
        }
        vm.search()
        // Pumps the main looper until the search coroutine sets the flag.
        runMainLooperUntil { vm.uiState.value.foundReady }
        // A guardian who has children is stored in the shared flow state, which the select screen
        // reads.
        val snap = ServiceLocator.checkinFlowState.get()!!
        assertEquals(listOf("1198765432", "1990-12-31", "Maria Souza"), listOf(snap.phone, snap.dob, snap.responsavel.nome))

        // An empty children list takes the no-children branch and keeps the guardian's name for
        // the greeting.
        vm.onPhoneChange("11912345678")
        vm.search()
        runMainLooperUntil { vm.uiState.value.showNoChildren }
        assertEquals("João Pereira", vm.uiState.value.guardianName)

        // The default 404 turns into not-found, not a general error.
        vm.onPhoneChange("11911111111")
        vm.search()
        runMainLooperUntil { vm.uiState.value.showNotFound }
        assertNull(vm.uiState.value.generalError)

        // A 500 ends the search with the status and MockWebServer's reason phrase, and not-found
        // stays hidden.
        vm.onPhoneChange("11900000000")
        vm.search()
        runMainLooperUntil { !vm.uiState.value.isSearching }
        assertEquals("Erro 500: Server Error", vm.uiState.value.generalError)
        assertFalse(vm.uiState.value.showNotFound)
    }

    @Test
    fun phoneAndDateMasks() {
        fun phone(code: String, digits: String) =
            PhoneMaskVisualTransformation(Pais.DEFAULTS.first { it.code == code }).filter(AnnotatedString(digits))
        // Brazil groups 10 digits as 4-4 and 11 digits as 5-4 after the area code.
        assertEquals("(11) 9876-5432", phone("BR", "1198765432").text.text)
        val br = phone("BR", "11987654321")
        assertEquals("(11) 98765-4321", br.text.text)
        // In the offset mapping, the end of 11 digits maps to 15, the full masked length. Masked
        // offset 4, just after "(11)", maps back to 2.
        assertEquals(15, br.offsetMapping.originalToTransformed(11))
        assertEquals(2, br.offsetMapping.transformedToOriginal(4))
        // Partial input is masked only as far as it goes: 3 digits give "(11) 9".
        assertEquals("(11) 9", phone("BR", "119").text.text)
        // The US mask drops every digit after the tenth.
        assertEquals("(212) 555-0100", phone("US", "2125550100999").text.text)
        // Uruguay groups 9 digits as 3-3-3, without parentheses.
        assertEquals("099 123 456", phone("UY", "099123456").text.text)

        val date = DateMaskVisualTransformation().filter(AnnotatedString("14031985"))
        assertEquals("14/03/1985", date.text.text)
        // Date offsets account for the slashes. Four digits end at masked offset 5, after one
        // slash, and masked offset 10 maps back to 8.
        assertEquals(5, date.offsetMapping.originalToTransformed(4))
        assertEquals(8, date.offsetMapping.transformedToOriginal(10))
        // No slash is added after the month when no year digits follow.
        assertEquals("01/01", DateMaskVisualTransformation().filter(AnnotatedString("0101")).text.text)
    }

    /**
     * Children at the edges of the 1..12 config range. Kid 2 is a day short of 1, kid 4 a day
     * short of 13, and kid 5 has just turned 13. Kid 6 has already checked in, and kid 7 has no
     * birth date.
     */
    private val kids = listOf(
        kid(1, iso(1)), kid(2, iso(1, days = 1)), kid(3, iso(12)), kid(4, iso(13, days = 1)), kid(5, iso(13)),
        kid(6, iso(5), ativo = true), kid(7, null),
    )
    private fun kid(id: Long, dob: String?, ativo: Boolean = false) = Crianca(id, "Criança $id", dob, null, "Sala", null, null, ativo)

    /**
     * Stores a guardian with these children in the flow state and sets or clears the config cache
     * before building the view model. The tests read the child list right after construction.
     */
    private fun select(config: PublicConfig?): SelectViewModel {
        ServiceLocator.checkinFlowState.set(
            CheckinFlowState.Snapshot("11987654321", "1985-03-14", Responsavel(1001, 501, "Maria Souza", null, null, kids)),
        )
        if (config == null) ServiceLocator.publicConfigCache.clear() else ServiceLocator.publicConfigCache.set(
            PublicConfigBundle(config, TermConsent(11, null, null, "Autorizo.", null, false), Church(1, "1.1.", "Igreja Central", null, null)),
        )
        return SelectViewModel(
            ServiceLocator.submitCheckinUseCase, ServiceLocator.checkinFlowState, ServiceLocator.sessionStore,
            ServiceLocator.printProgressHolder, ServiceLocator.publicConfigCache,
        )
    }
    /**
     * The arguments follow the order of CONFIG's fields, so 1 and 12 are the age limits and
     * reCheckin is permiteReCheckin.
     */
    private fun config(reCheckin: Boolean) = PublicConfig("BR", "pt-BR", 1, 12, false, false, false, reCheckin, false, true)

    @Test
    fun selectDisabledReasons() {
        // Age is whole years since birth. Kid 4 is 12 and allowed, while kid 5 at 13 is over the
        // limit. Kid 7, with no date, gets no age and no reason.
        val blocked = select(config(reCheckin = false)).uiState.value.criancas
        assertEquals(
            listOf(null, "Abaixo da idade mínima (1)", null, null, "Acima da idade máxima (12)", "Checkin já realizado", null),
            blocked.map { it.disabledReason },
        )
        assertEquals(listOf(1, 0, 12, 12, 13, 5, null), blocked.map { it.ageYears })
        // Allowing re-check-in removes only the already-checked-in reason; the age limits still
        // apply.
        assertEquals(listOf(null, "Abaixo da idade mínima (1)", null, null, "Acima da idade máxima (12)", null, null),
            select(config(reCheckin = true)).uiState.value.criancas.map { it.disabledReason })
        // Without a cached config nothing is disabled, not even kid 6.
        assertTrue(select(null).uiState.value.criancas.all { it.disabledReason == null })
    }

    @Test
    fun selectSubmitBranches() {
        val vm = select(config(reCheckin = false))
        val state = vm.uiState
        // An empty selection is rejected before anything else is checked.
        vm.onSubmit(true)
        assertEquals("Selecione pelo menos uma criança para o check-in.", state.value.errorMessage)
        // Toggling disabled kid 2 does nothing, and toggling 3 twice leaves it off, so only 1
        // stays selected. A toggle also clears the previous error.
        vm.onToggle(2)
        vm.onToggle(1)
        vm.onToggle(3)
        vm.onToggle(3)
        assertEquals(setOf(1L), state.value.selectedIds)
        assertNull(state.value.errorMessage)
        // A false connection flag gives the printer-unavailable message without sending a request.
        vm.onSubmit(false)
        assertEquals("Conexão com a impressora indisponível. Tente novamente em instantes.", state.value.errorMessage)

        // Rebuilds the session without a printer config.
        runBlocking { ServiceLocator.sessionStore.clear(); ServiceLocator.sessionStore.saveCredentials("token-1", "admin.central") }
        vm.onSubmit(true)
        runMainLooperUntil { state.value.errorMessage != null }
        // The missing printer is reported asynchronously, and no POST is sent.
        assertEquals("Impressora não configurada. Acesse as configurações.", state.value.errorMessage)
        assertFalse(state.value.isSubmitting)
        assertTrue(backend.submitted.isEmpty())
        runBlocking { ServiceLocator.sessionStore.savePrinterConfig("1.1.", 101) }

        backend.submit = { json("{}", 500) }
        vm.onSubmit(true)
        runMainLooperUntil { state.value.errorMessage != null }
        assertEquals("Erro 500: Server Error", state.value.errorMessage)
        // The body carries guardian, family, printer and the selected ids.
        assertEquals("""{"guardianId":1001,"familyId":501,"printerId":101,"personIds":[1]}""", backend.submitted.last())

        // Everything failed. A failure that has a name and reason is listed as "name: reason",
        // while one missing both adds the generic line, and submitted stays false.
        backend.submit = { json("""{"data":{"successfulCheckins":[],"failedCheckins":[{"personId":1,"name":"Criança 1","reason":"Checkin já realizado"},{"personId":9}]}}""") }
        vm.onSubmit(true)
        runMainLooperUntil { state.value.failuresMessage != null }
        assertEquals("Criança 1: Checkin já realizado\n\nFalha ao processar checkin.", state.value.failuresMessage)
        vm.dismissFailureDialog()
        assertNull(state.value.failuresMessage)
        assertFalse(state.value.submitted)

        // Partial success. Print progress expects the single success right away, but submitted
        // waits until the failure dialog is dismissed.
        backend.submit = { json("""{"data":{"successfulCheckins":[{"personId":1}],"failedCheckins":[{"personId":9,"reason":"Não"}]}}""") }
        vm.onSubmit(true)
        runMainLooperUntil { state.value.failuresMessage != null }
        assertFalse(state.value.submitted)
        assertEquals(1, ServiceLocator.printProgressHolder.state.value.expected)
        vm.dismissFailureDialog()
        assertTrue(state.value.submitted)
        assertEquals(1, state.value.expectedLabels)
        vm.consumeSubmitted()

        // A clean success sets submitted directly, taking expectedLabels from the response.
        backend.submit = { json(CheckinBackend.SUBMIT_OK_2) }
        vm.onSubmit(true)
        runMainLooperUntil { state.value.submitted }
        assertEquals(2, state.value.expectedLabels)
        assertEquals(2, ServiceLocator.printProgressHolder.state.value.expected)
        assertNull(state.value.failuresMessage)
    }

    @Test
    fun repositoryNotFoundAndLabelCounts() = runBlocking {
        val repo = ServiceLocator.checkinRepository
        // A 404 lookup maps to Ok(null), not to an error.
        assertEquals(ApiResult.Ok(null), repo.findByPhoneDob("11911111111", "1990-01-01"))
        backend.lookup = { _, _ -> json("{}", 500) }
        assertEquals(ApiResult.HttpError(500, "Server Error"), repo.findByPhoneDob("1", "1990-01-01"))
        // A guardian whose name is blank is also treated as not found.
        backend.lookup = { _, _ -> json("""{"data":{"guardian":{"id":1,"name":" "},"children":[]}}""") }
        assertEquals(ApiResult.Ok(null), repo.findByPhoneDob("1", "1990-01-01"))
        // A dropped connection comes back as Offline, not as an HTTP error.
        backend.lookup = { _, _ -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        assertEquals(ApiResult.Offline, repo.findByPhoneDob("1", "1990-01-01"))

        // Submits 3 people by default and unwraps the Ok; any other result fails the cast.
        suspend fun count(people: Int = 3) =
            (repo.submitCheckin(1001, 501, 101, (1L..people).toList()) as ApiResult.Ok).value
        // The asserted priority for successCount: the success list (2) beats expectedLabels 5 and
        // etiquetas. With no lists, expectedLabels 3 is used. With only etiquetas, their count of
        // 2 is used.
        backend.submit = { json("""{"data":{"successfulCheckins":[{"personId":1},{"personId":2}]},"expectedLabels":5,"etiquetas":[{}]}""") }
        assertEquals(2, count().successCount)
        backend.submit = { json("""{"data":{},"expectedLabels":3,"etiquetas":[{}]}""") }
        assertEquals(3, count().successCount)
        backend.submit = { json("""{"etiquetas":[{"primeiroNome":"Ana","codigo":"7"},{"primeiroNome":"Lia"}]}""") }
        assertEquals(2, count().successCount)
        // With only failures, the count is people sent minus failures: 3 - 1 = 2.
        backend.submit = { json("""{"data":{"failedCheckins":[{"personId":3,"name":"Lia","reason":"Idade"}]}}""") }
        assertEquals(CheckinSubmitOutcome(2, listOf(CheckinFailure(3, "Lia", "Idade"))), count())
        // One person sent with two failures gives 0, not -1.
        backend.submit = { json("""{"data":{"failedCheckins":[{},{}]}}""") }
        assertEquals(0, count(people = 1).successCount)
        backend.submit = { CheckinBackend.notFound() }
        // A 404 on submit stays an HttpError. Only the lookup maps it to not-found.
        assertEquals(ApiResult.HttpError(404, "Client Error"), repo.submitCheckin(1001, 501, 101, listOf(1L)))
    }
}
