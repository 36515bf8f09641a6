/*
 * Tests RegisterViewModel through ServiceLocator's real use cases and repository, with a
 * MockWebServer whose dispatcher answers config, upload and check-in requests and records every
 * POST. The vm helper resets the session store, saves an oi (PLAIN or EXTRAS) and clears the
 * config cache, so the view model loads the config that configReply builds for that oi. EXTRAS
 * turns on the CPF, address and image-use requirements and the KID_EXTRAS step. Tests call
 * nextStep and previousStep directly and read uiState through st. Because network work finishes on
 * the main looper, they use runMainLooperUntil to let uploads and submits complete before
 * asserting.
 */
package br.com.drarenex.totem.ui.register

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.runMainLooperUntil
import br.com.drarenex.totem.startTestBackend
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.ui.register.RegisterStep.KID_ALERGIAS
import br.com.drarenex.totem.ui.register.RegisterStep.KID_EXTRAS
import br.com.drarenex.totem.ui.register.RegisterStep.KID_FOTO
import br.com.drarenex.totem.ui.register.RegisterStep.KID_IDENTIDADE
import br.com.drarenex.totem.ui.register.RegisterStep.KID_NECESSIDADES
import br.com.drarenex.totem.ui.register.RegisterStep.RESP_CONTATO
import br.com.drarenex.totem.ui.register.RegisterStep.RESP_FOTO
import br.com.drarenex.totem.ui.register.RegisterStep.RESP_IDENTIDADE
import br.com.drarenex.totem.ui.register.RegisterStep.REVISAO
import br.com.drarenex.totem.ui.register.RegisterStep.TERMO
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** RegisterViewModel through ServiceLocator's real use cases and repository, against a local server. */
@RunWith(AndroidJUnit4::class)
class RegisterViewModelTest {
    /**
     * Reassigned in start() and shut down in stop(), one server per test.
     */
    private var server = MockWebServer()
    private val posts = mutableListOf<Pair<String, String>>()
    @Volatile private var checkinReply = MockResponse().setBody("""{"success":true,"data":{"successfulCheckins":[{"personId":1}]}}""")
    @Volatile private var uploadReply = MockResponse().setBody("\"foto-1\"")

    @Before
    fun start() {
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                if (request.method == "POST") synchronized(posts) { posts += path to request.body.readUtf8() }
                return when {
                    // The config reply depends on the oi query parameter, so PLAIN, EXTRAS and
                    // unknown values each get their own answer.
                    path.contains("config-com-termo") -> configReply(request.requestUrl?.queryParameter("oi"))
                    path.contains("public/upload") -> uploadReply
                    path.contains("checkin-unificado") -> checkinReply
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server = startTestBackend(dispatcher)
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun stepOrderWithAndWithoutPhotoStepsAndKidExtras() {
        // The view model reports a camera by default, so the photo steps are present until
        // setCameraAvailable(false).
        val withPhotos = vm(PLAIN).apply { fillValid() }
        val forward = walkToReview(withPhotos)
        assertEquals(listOf(RESP_FOTO, RESP_IDENTIDADE, RESP_CONTATO, KID_FOTO, KID_IDENTIDADE, KID_ALERGIAS, KID_NECESSIDADES, TERMO, REVISAO), forward)
        // Going back through all the steps visits them in exactly reverse order.
        assertEquals(forward.reversed(), walkBack(withPhotos, forward.size - 1))
        // A further previousStep at the first step stays on RESP_FOTO.
        withPhotos.previousStep()
        assertEquals(RESP_FOTO, withPhotos.st.step)

        val noCamera = vm(EXTRAS).apply { setCameraAvailable(false); fillValid() }
        val forward2 = walkToReview(noCamera)
        // Without a camera both photo steps drop out, and EXTRAS adds KID_EXTRAS right after the
        // child's identity.
        assertEquals(listOf(RESP_IDENTIDADE, RESP_CONTATO, KID_IDENTIDADE, KID_EXTRAS, KID_ALERGIAS, KID_NECESSIDADES, TERMO, REVISAO), forward2)
        assertEquals(forward2.reversed(), walkBack(noCamera, forward2.size - 1))
    }

    @Test
    fun eachStepValidatesItsFields() {
        val v = vm(PLAIN).apply { setCameraAvailable(false) }
        // Factory("11987654321", "07/03/1985") pre-fills the guardian's phone and birth date as
        // bare digits.
        assertEquals("07031985" to "11987654321", v.st.responsavel.dobDigits to v.st.responsavel.telefone)
        v.onResponsavelChange { it.copy(dobDigits = "") }
        v.nextStep()
        assertEquals(ResponsavelErrors(nome = "Informe o nome completo.", dob = "Data inválida (dd/MM/yyyy).", sexo = "Selecione o sexo."), v.st.responsavelErrors)
        // Day 31 of month 13 is not a date. The name error clears as soon as the field changes,
        // before the next nextStep.
        v.onResponsavelChange { it.copy(nome = "Maria Souza", dobDigits = "31131985") }
        assertNull(v.st.responsavelErrors.nome)
        v.onResponsavelChange { it.copy(sexo = Sexo.F) }
        v.nextStep()
        assertEquals(RESP_IDENTIDADE, v.st.step)
        assertEquals("Data inválida (dd/MM/yyyy).", v.st.responsavelErrors.dob)
        v.onResponsavelChange { it.copy(dobDigits = "07031985") }
        v.nextStep()
        assertEquals(RESP_CONTATO, v.st.step)

        // Nine digits fail the phone check, and "maria@" fails the e-mail format.
        v.onResponsavelChange { it.copy(telefone = "119876543", email = "maria@") }
        v.nextStep()
        assertEquals("Telefone incompleto." to "E-mail inválido.", v.st.responsavelErrors.telefone to v.st.responsavelErrors.email)
        // Ten digits are accepted as a phone; an empty e-mail gets its own "required" message.
        v.onResponsavelChange { it.copy(telefone = "1134567890", email = "") }
        v.nextStep()
        assertEquals(null to "Informe o e-mail.", v.st.responsavelErrors.telefone to v.st.responsavelErrors.email)
        v.onResponsavelChange { it.copy(email = "maria@exemplo.com.br") }
        v.nextStep()
        // The camera is off, so the contact step goes straight to the child's identity.
        assertEquals(KID_IDENTIDADE, v.st.step)

        // Ages 1..12 are accepted, limits included.
        v.onCurrentCriancaChange { it.copy(nome = "Ana", sexo = Sexo.F) }
        // If nextStep stays on KID_IDENTIDADE, the age was refused and its error is returned.
        // Otherwise it returns null and steps back, so each call starts again from KID_IDENTIDADE.
        fun ageError(dob: LocalDate): String? {
            v.onCurrentCriancaChange { it.copy(dobDigits = dob.format(DDMMYYYY)) }
            v.nextStep()
            return if (v.st.step == KID_IDENTIDADE) v.st.criancaErrors[0].dob else null.also { v.previousStep() }
        }
        val today = LocalDate.now()
        assertNull(ageError(today.minusYears(1)))
        // Thirteen years minus one day is still age 12, the accepted maximum.
        assertNull(ageError(today.minusYears(13).plusDays(1)))
        // One year minus one day is age 0, below the minimum of 1.
        assertEquals("Idade mínima é 1 ano(s).", ageError(today.minusYears(1).plusDays(1)))
        assertEquals("Idade máxima é 12 ano(s).", ageError(today.minusYears(13)))
        // An 1899 date is refused as an invalid date, not as an age.
        assertEquals("Data inválida (dd/MM/yyyy).", ageError(LocalDate.of(1899, 1, 1)))

        // The plain church does not require image use.
        assertNull(ageError(today.minusYears(5)))
        // ageError stepped back, so three advances go KID_IDENTIDADE → KID_ALERGIAS →
        // KID_NECESSIDADES → TERMO.
        repeat(3) { v.nextStep() }
        assertEquals(TERMO, v.st.step)
        v.nextStep()
        assertEquals("É preciso aceitar o termo de consentimento.", v.st.termoErrors.termoAceito)
        // PLAIN does not require image use, so that field has no error.
        assertNull(v.st.termoErrors.usoImagem)
        v.setTermoAceito(true)
        v.nextStep()
        assertEquals(REVISAO, v.st.step)

        // CPF, address and image use where the church asks for them.
        val w = vm(EXTRAS).apply { setCameraAvailable(false); fillValid() }
        w.onCurrentCriancaChange { it.copy(cpf = "1234567890", cep = "", logradouro = "") }
        w.setUsoImagem(false)
        // From RESP_IDENTIDADE the advances reach RESP_CONTATO, KID_IDENTIDADE and KID_EXTRAS; the
        // fourth is refused there by the CPF and address errors.
        repeat(4) { w.nextStep() }
        assertEquals(KID_EXTRAS, w.st.step)
        // Ten CPF digits fail the 11-digit rule, and the empty CEP and street are each reported.
        assertEquals(CriancaErrors(cpf = "CPF é obrigatório (11 dígitos).", cep = "CEP obrigatório.", logradouro = "Logradouro obrigatório."), w.st.criancaErrors[0])
        w.onCurrentCriancaChange { it.copy(cpf = "12345678901", cep = "01001000", logradouro = "Praça da Sé") }
        // Correcting the fields clears all the child's errors immediately.
        assertEquals(CriancaErrors(), w.st.criancaErrors[0])
        // The advances go KID_EXTRAS → KID_ALERGIAS → KID_NECESSIDADES → TERMO, and the fourth is
        // refused because EXTRAS requires image use.
        repeat(4) { w.nextStep() }
        assertEquals(TERMO, w.st.step)
        assertEquals("Esta igreja exige autorização de uso de imagem.", w.st.termoErrors.usoImagem)
        w.setUsoImagem(true)
        w.nextStep()
        assertEquals(REVISAO, w.st.step)
    }

    @Test
    fun reviewEditsReturnToReviewAddsAndNeverRemovesTheLastChild() {
        val v = vm(PLAIN).apply { fillValid() }
        walkToReview(v)
        v.editResponsavelFromReview()
        assertEquals(RESP_IDENTIDADE, v.st.step)
        v.onResponsavelChange { it.copy(nome = "Maria Lima") }
        // After an edit started from the review, the contact step returns to REVISAO and not to
        // the child steps.
        v.nextStep(); v.nextStep()
        assertEquals(REVISAO to "Maria Lima", v.st.step to v.st.responsavel.nome)

        v.editCriancaFromReview(0)
        assertEquals(KID_FOTO, v.st.step)
        // KID_FOTO → KID_IDENTIDADE → KID_ALERGIAS → KID_NECESSIDADES → REVISAO, with TERMO
        // skipped on an edit.
        repeat(4) { v.nextStep() }
        assertEquals(REVISAO, v.st.step)

        v.addCriancaFromReview()
        // A new child is appended at index 1, and its editing starts at its photo step.
        assertEquals(Triple(2, 1, KID_FOTO), Triple(v.st.criancas.size, v.st.editingChildIndex, v.st.step))
        v.nextStep(); v.nextStep()
        // The empty new child is stopped at identity with a name error on index 1.
        assertEquals(KID_IDENTIDADE to "Informe o nome completo.", v.st.step to v.st.criancaErrors[1].nome)
        v.onCurrentCriancaChange { it.copy(nome = "Pedro", dobDigits = LocalDate.now().minusYears(8).format(DDMMYYYY), sexo = Sexo.M) }
        repeat(3) { v.nextStep() }
        assertEquals(REVISAO, v.st.step)
        assertEquals(listOf("Ana Souza", "Pedro"), v.st.criancas.map { it.nome })

        v.removeCrianca(0)
        assertEquals(listOf("Pedro"), v.st.criancas.map { it.nome })
        // Removing the only child left is ignored, so there is always at least one child.
        v.removeCrianca(0)
        assertEquals(listOf("Pedro"), v.st.criancas.map { it.nome })
        // Back into the kid steps, the child edited is the one that remains.
        walkBack(v, 4)
        v.nextStep()
        assertEquals(KID_ALERGIAS to 0, v.st.step to v.st.editingChildIndex)
    }

    @Test
    fun submitBodyCarriesTheFormsInTheApiFormats() {
        val v = vm(EXTRAS).apply { fillValid() }
        v.onCurrentCriancaChange { it.copy(alergias = "Leite", restricoesAlimentares = "Sem lactose") }
        v.submit() // a second tap while this one runs sends nothing
        // submitAndWait calls submit again while the first call is still running.
        submitAndWait(v)
        // Leaves time for any extra request to reach the server before the POSTs are counted.
        Thread.sleep(300)
        runMainLooperUntil { !v.st.isSubmitting }
        assertEquals(1, synchronized(posts) { posts.count { it.first.contains("checkin-unificado") } })
        val body = JSONObject(lastPost("checkin-unificado"))
        // oi and impressoraId come from savePrinterConfig(EXTRAS, 7), and origem is fixed.
        assertEquals(listOf("1.2.", "APP_KIDS_FAMILIA", 7), listOf(body["oi"], body["origem"], body["impressoraId"]))
        val resp = body.getJSONObject("responsavel")
        assertEquals("1985-03-07T03:00:00.000Z", resp["dataNascimento"])
        assertEquals(listOf("Maria Souza", "FEMININO", "+55", "(11) 98765-4321", "maria@exemplo.com.br"),
            listOf(resp["nome"], resp["sexo"], resp["ddi"], resp["telefone"], resp["email"]))
        // The guardian never gets an address; only the child carries endereco.
        assertFalse(resp.has("endereco"))
        val kid = body.getJSONArray("criancas").getJSONObject(0)
        assertEquals(LocalDate.now().minusYears(5).toString() + "T03:00:00.000Z", kid["dataNascimento"])
        // Allergies and dietary restrictions are joined with " | " into one alergias field.
        assertEquals(listOf("12345678901", "Leite | Sem lactose"), listOf(kid["cpf"], kid["alergias"]))
        assertEquals("""{"cep":"01001000","logradouro":"Praça da Sé"}""", kid.getJSONObject("endereco").toString())
        val consent = body.getJSONObject("consentimento")
        val termo = consent.getJSONObject("termoConsentimento")
        // Image use is sent as the string "1" in both places, while usoImagemObrigatorio is a
        // boolean; id 12 is the EXTRAS termo.
        assertEquals(listOf("1", 12, "1.2.", "1", true),
            listOf(consent["habilitoUsoImagem"], termo["id"], termo.getJSONObject("oi")["value"], termo["habilitoUsoImagem"], termo["usoImagemObrigatorio"]))

        // A ten-digit phone, no address typed and image use left unchecked.
        val w = vm(PLAIN).apply { fillValid() }
        w.onResponsavelChange { it.copy(telefone = "1134567890") }
        w.onCurrentCriancaChange { it.copy(cep = "", logradouro = "") }
        w.setUsoImagem(false)
        submitAndWait(w)
        val body2 = JSONObject(lastPost("checkin-unificado"))
        // Ten digits format as (11) 3456-7890, eleven as (11) 98765-4321.
        assertEquals("(11) 3456-7890", body2.getJSONObject("responsavel")["telefone"])
        // With CEP and street empty, the child's JSON has no endereco key.
        assertFalse(body2.getJSONArray("criancas").getJSONObject(0).has("endereco"))
        assertEquals("0", body2.getJSONObject("consentimento")["habilitoUsoImagem"])
    }

    @Test
    fun submitOutcomesFailureDialogPartialSuccessAndRequestErrors() {
        val v = vm(PLAIN).apply { fillValid() }
        walkToReview(v)
        checkinReply = MockResponse().setBody("""{"data":{"successfulCheckins":[{"personId":1,"name":"Ana"}],
            "failedCheckins":[{"name":"Pedro","reason":"Acima da idade máxima (12)"},{"name":" "}]}}""")
        submitAndWait(v)
        // The named failure keeps its reason. The failure with a blank name and no reason becomes
        // the generic text, and the two are joined by a blank line.
        assertEquals("Pedro: Acima da idade máxima (12)\n\nFalha ao processar checkin.", v.st.failureMessage)
        // A partial success leaves navigation pending behind the dialog and sets print progress
        // for the one success right away.
        assertTrue(v.st.pendingFeedbackNavigation)
        assertFalse(v.st.submitted)
        assertEquals(1, ServiceLocator.printProgressHolder.state.value.expected)
        v.dismissFailureDialog()
        // Dismissing after a partial success completes the submit with the success count.
        assertEquals(Triple(true, 1, null), Triple(v.st.submitted, v.st.successCount, v.st.failureMessage))
        // Resets submitted so the next submit starts clean.
        v.consumeSubmitted()

        checkinReply = MockResponse().setBody("""{"data":{"successfulCheckins":[],"failedCheckins":[{"name":"Ana","reason":"Checkin já realizado"}]}}""")
        submitAndWait(v)
        assertEquals("Ana: Checkin já realizado", v.st.failureMessage)
        v.dismissFailureDialog()
        // When nothing succeeded, dismissing returns to the review without submitting.
        assertFalse(v.st.submitted)
        assertNull(v.st.failureMessage)

        checkinReply = MockResponse().setBody("""{"data":{"successfulCheckins":[{"personId":1},{"personId":2}]}}""")
        submitAndWait(v)
        // All successes give no dialog and go straight to submitted.
        assertEquals(Triple(true, 2, null), Triple(v.st.submitted, v.st.successCount, v.st.failureMessage))
        v.consumeSubmitted()

        checkinReply = MockResponse().setResponseCode(500)
        submitAndWait(v)
        // An HTTP error shows as submitError and does not count as submitted.
        assertEquals("Erro 500: Server Error", v.st.submitError)
        assertFalse(v.st.submitted)
    }

    @Test
    fun photoUploadStoresTheReturnedIdOrShowsTheError() {
        val v = vm(PLAIN)
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        v.requestPhotoCapture(PhotoTarget.Crianca(0))
        // The captured bytes are stored by reference (checked with ===), the capture request
        // closes and the upload starts.
        v.onPhotoCaptured(jpeg)
        assertTrue(v.st.isUploadingFoto)
        assertNull(v.st.showPhotoCaptureFor)
        assertTrue(v.st.criancas[0].fotoBytes === jpeg)
        runMainLooperUntil { !v.st.isUploadingFoto }
        assertEquals("foto-1", v.st.criancas[0].fotoId)
        val upload = JSONObject(lastPost("public/upload"))
        // The bytes travel as Base64 without line breaks under "bytes".
        assertEquals(Base64.encodeToString(jpeg, Base64.NO_WRAP), upload["bytes"])
        // The name must be digits, a 13-digit number and "-PHOTO.jpeg", joined by dashes.
        assertTrue(upload.getString("name"), Regex("\\d+-\\d{13}-PHOTO\\.jpeg").matches(upload.getString("name")))

        uploadReply = MockResponse().setResponseCode(500)
        v.requestPhotoCapture(PhotoTarget.Responsavel)
        v.onPhotoCaptured(jpeg)
        runMainLooperUntil { !v.st.isUploadingFoto }
        // A failed upload leaves the guardian's fotoId null and sets photoError.
        assertEquals("Erro 500 ao enviar foto." to null, v.st.photoError to v.st.responsavel.fotoId)

        // An empty JSON string counts as a failed upload with its own message.
        uploadReply = MockResponse().setBody("\"\"")
        v.requestPhotoCapture(PhotoTarget.Responsavel)
        // Opening a new capture clears the previous photoError.
        assertNull(v.st.photoError)
        v.onPhotoCaptured(jpeg)
        runMainLooperUntil { !v.st.isUploadingFoto }
        assertEquals("Falha ao enviar foto: Resposta de upload vazia", v.st.photoError)

        // Without an open capture nothing is uploaded.
        val before = posts.size
        // The last capture was already consumed, so these bytes are ignored and no POST is made.
        v.onPhotoCaptured(jpeg)
        assertFalse(v.st.isUploadingFoto)
        assertEquals(before, posts.size)
    }

    @Test
    fun configErrorsStopTheWizard() {
        val store = ServiceLocator.sessionStore
        runBlocking { store.clear(); store.saveCredentials("tok", "admin") }
        // Factory(null, null) opens the wizard with no pre-filled phone or birth date.
        val noPrinter = RegisterViewModel.Factory(null, null).create(RegisterViewModel::class.java)
        runMainLooperUntil { noPrinter.st.configError != null }
        assertEquals("Totem sem OI/impressora configurados. Acesse Configurações da impressora.", noPrinter.st.configError)
        // While the config error is set, nextStep does not move the wizard.
        noPrinter.nextStep()
        assertEquals(RESP_FOTO, noPrinter.st.step)

        // An oi the server does not know gets a 404 from configReply. Clearing the cache makes the
        // next view model fetch it.
        runBlocking { store.savePrinterConfig("9.9.", 7) }
        ServiceLocator.publicConfigCache.clear()
        val unknown = RegisterViewModel.Factory(null, null).create(RegisterViewModel::class.java)
        runMainLooperUntil { unknown.st.configError != null }
        assertEquals("Erro 404 ao carregar configuração.", unknown.st.configError)
    }

    // ---- helpers ----


    private val RegisterViewModel.st get() = uiState.value

    private fun vm(oi: String): RegisterViewModel {
        val store = ServiceLocator.sessionStore
        // Resets the session for the chosen oi, so every view model starts from the same stored
        // state.
        runBlocking { store.clear(); store.saveCredentials("tok", "admin"); store.savePrinterConfig(oi, 7) }
        ServiceLocator.publicConfigCache.clear()
        return RegisterViewModel.Factory("11987654321", "07/03/1985").create(RegisterViewModel::class.java)
            .also { v -> runMainLooperUntil { v.st.bundle != null } }
    }

    /**
     * Fills every field that either config requires, so the same data passes PLAIN and EXTRAS.
     */
    private fun RegisterViewModel.fillValid() {
        onResponsavelChange { it.copy(nome = "Maria Souza", sexo = Sexo.F, email = "maria@exemplo.com.br") }
        onCurrentCriancaChange {
            it.copy(nome = "Ana Souza", dobDigits = LocalDate.now().minusYears(5).format(DDMMYYYY), sexo = Sexo.F,
                cpf = "12345678901", cep = "01001000", logradouro = "Praça da Sé")
        }
        setTermoAceito(true)
        setUsoImagem(true)
    }

    private fun walkToReview(v: RegisterViewModel): List<RegisterStep> {
        val seen = mutableListOf(v.st.step)
        // The cap of 12 ends the loop if a step refuses to advance; more than the 9 steps any path
        // has.
        while (v.st.step != REVISAO && seen.size < 12) { v.nextStep(); seen += v.st.step }
        return seen
    }

    private fun walkBack(v: RegisterViewModel, times: Int): List<RegisterStep> {
        val seen = mutableListOf(v.st.step)
        repeat(times) { v.previousStep(); seen += v.st.step }
        return seen
    }

    /**
     * Waits for a new POST and for isSubmitting to go false, so the reply has been applied before
     * the test asserts.
     */
    private fun submitAndWait(v: RegisterViewModel) {
        val before = posts.size
        v.submit()
        runMainLooperUntil { posts.size > before && !v.st.isSubmitting }
    }

    /**
     * Takes the newest POST body whose path contains the fragment.
     */
    private fun lastPost(part: String) = synchronized(posts) { posts.last { it.first.contains(part) }.second }

    private fun configReply(oi: String?): MockResponse {
        val extras = oi == EXTRAS
        // Any oi other than PLAIN or EXTRAS gets a 404, which shows as "Erro 404 ao carregar
        // configuração.".
        if (oi != PLAIN && !extras) return MockResponse().setResponseCode(404)
        // EXTRAS sets the CPF, address and image-use flags to true and uses termo id 12; PLAIN
        // uses false and id 11.
        return MockResponse().setBody(
            """{"config":{"idadeMinimaKids":1,"idadeMaximaKids":12,"cpfObrigatorioCadastroKids":$extras,"enderecoKidsObrigatorio":$extras},
            "termo":{"id":${if (extras) 12 else 11},"descricao":"Termo Kids","termo":"Autorizo.","tipo":"KIDS","usoImagemObrigatorio":$extras},
            "igrejaKids":{"id":1,"oi":{"value":"$oi"},"igreja":"Igreja"}}""",
        )
    }

    private companion object {
        const val PLAIN = "1.1."
        const val EXTRAS = "1.2."
        /**
         * Matches the wizard's digit-only birth-date input, e.g. 7 March 1985 → "07031985".
         */
        val DDMMYYYY: DateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyyy")
    }
}
