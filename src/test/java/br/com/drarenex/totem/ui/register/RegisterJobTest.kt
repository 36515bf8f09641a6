/*
 * Runs the whole registration flow in MainActivity against a MockWebServer: identify, the wizard
 * steps, submit, then the feedback screen. A RuleChain starts the backend rule before the
 * activity, so the server, the saved credentials and the printer config exist at launch. The
 * server's dispatcher records every POST body in posts, and the assertions at the end decode those
 * bodies, including the uploaded photo. checkinReply is swapped between submits to drive success,
 * partial failure and HTTP errors. Small helpers wait for text, scroll to nodes and tap them, and
 * they wait for idle after each tap so the next step sees the recomposed screen.
 */
package br.com.drarenex.totem.ui.register

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.startTestBackend
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.di.ServiceLocator
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Registration through MainActivity: identify → "Cadastrar" → the wizard → feedback. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1000dp-mdpi")
class RegisterJobTest {
    /**
     * Replaced in before() by the server that startTestBackend returns, so after() shuts down the
     * one that actually ran.
     */
    private var server = MockWebServer()
    /**
     * The dispatcher runs on the server's thread, so every access to this list, here and in the
     * test, goes through synchronized(posts).
     */
    private val posts = mutableListOf<Pair<String, String>>()
    @Volatile private var checkinReply = MockResponse()

    private val backend = object : ExternalResource() {
        override fun before() {
            val dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path.orEmpty()
                    // Only POST bodies are kept, as (path, body) pairs, in arrival order; later
                    // lookups use first or last by path fragment.
                    if (request.method == "POST") synchronized(posts) { posts += path to request.body.readUtf8() }
                    return when {
                        path.contains("config-com-termo") -> MockResponse().setBody(CONFIG)
                        // The upload returns a JSON string, which becomes the child's fotoId
                        // asserted later as "foto-1".
                        path.contains("public/upload") -> MockResponse().setBody("\"foto-1\"")
                        path.contains("checkin-unificado") -> checkinReply
                        else -> MockResponse().setResponseCode(404)
                    }
                }
            }
            server = startTestBackend(dispatcher)
            val store = ServiceLocator.sessionStore
            // Resets the session, then stores credentials and a printer config whose "1.1."
            // matches the oi inside CONFIG.
            runBlocking { store.clear(); store.saveCredentials("tok", "admin"); store.savePrinterConfig("1.1.", 7) }
            // Clearing the cache makes each test fetch CONFIG from this server and not reuse a
            // config from an earlier test.
            ServiceLocator.publicConfigCache.clear()
        }

        override fun after() = server.shutdown()
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs backend.before() before the activity launches, and backend.after() after the
     * activity rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun newFamilyWithTwoChildrenOneWithPhotoIsRegisteredAndFeedbackOpens() {
        // With a camera feature reported, the wizard includes the photo steps; the second test
        // leaves it off and starts at the guardian's identity.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
            .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Two successful check-ins produce the "Imprimindo 0 de 2…" progress and expected = 2
        // checked at the end.
        checkinReply = MockResponse().setBody("""{"success":true,"data":{"successfulCheckins":[{"personId":1},{"personId":2}]}}""")
        waitText("CADASTRAR")
        field("Telefone").performTextInput("11987654321")
        // Digits typed as ddMMyyyy; the submitted body carries them as "1985-03-07T03:00:00.000Z".
        field("Data de nascimento").performTextInput("07031985")
        tap("CADASTRAR")

        waitText("Foto do responsável")
        shot("1-guardian-photo")
        tap("AVANÇAR")
        waitText("Dados do responsável")
        field("Nome completo").performTextInput("Maria Souza")
        tap("Feminino")
        tap("AVANÇAR")
        waitText("Contato do responsável")
        field("E-mail").performTextInput("maria@exemplo.com.br")
        tap("AVANÇAR")

        // Child 1 photo: the system camera's frame, pinched in the square crop, uploaded.
        waitText("Foto da criança")
        compose.onNodeWithContentDescription("Tirar foto").performClick()
        val activity = shadowOf(compose.activity)
        // The camera intent is started asynchronously, so this polls the shadow activity until a
        // started-for-result intent is queued.
        compose.waitUntil(5_000) { activity.peekNextStartedActivityForResult() != null }
        val camera = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val frame = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }
        // Hands back a 400x200 blue frame as the "data" extra, on the UI thread, where activity
        // results are delivered.
        compose.runOnUiThread { activity.receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", frame)) }
        waitText("Ajuste a foto")
        compose.onNodeWithContentDescription("Recorte da foto").performTouchInput {
            // Two fingers start 40 px on each side of the centre and spread to 110 px, which zooms
            // in; the crop-size check below depends on this.
            pinch(center - Offset(40f, 0f), center - Offset(110f, 0f), center + Offset(40f, 0f), center + Offset(110f, 0f))
        }
        tap("Usar foto")
        // Waits for the upload POST before continuing, so the body decoded below exists.
        compose.waitUntil(10_000) { synchronized(posts) { posts.any { it.first.contains("upload") } } }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Remover foto")).fetchSemanticsNodes().isNotEmpty() }
        shot("2-child-photo")
        tap("AVANÇAR")
        fillChild("Ana Souza", 5, "Feminino")
        tap("Leite")
        // More than one node can carry "Outra"; the first is the one tapped here.
        compose.onAllNodesWithText("Outra")[0].performClick()
        field("Especifique").performTextInput("Pó ")
        field("Especifique").performTextInput("de giz, tinta")
        // The three inputs append to one field, giving "Pó de giz, tinta e guache" in the
        // submitted alergias.
        field("Especifique").performTextInput(" e guache")
        tap("AVANÇAR")
        waitText("Necessidades especiais e observações")
        tap("AVANÇAR")
        waitText("Li e aceito o termo de consentimento")
        tap("Li e aceito o termo de consentimento")
        tap("Autorizo o uso de imagem")
        tap("AVANÇAR")

        waitText("Revise os dados")
        tap("ADICIONAR CRIANÇA")
        waitText("Criança 2")
        // The second child skips the photo step, which is why its JSON has no fotoId.
        tap("AVANÇAR")
        fillChild("Pedro Souza", 8, "Masculino")
        tap("AVANÇAR")
        // These two advances pass the allergy and special-needs steps; the consent was already
        // accepted, so the wizard returns to the review.
        tap("AVANÇAR")
        waitText("Revise os dados")
        waitText("Criança 2: Pedro Souza")
        shot("3-review")
        tap("ENVIAR")

        waitText("Imprimindo 0 de 2…")
        assertEquals(2, ServiceLocator.printProgressHolder.state.value.expected)
        shot("4-feedback")
        val upload = JSONObject(synchronized(posts) { posts.first { it.first.contains("upload") }.second })
        val jpeg = Base64.decode(upload.getString("bytes"), Base64.DEFAULT)
        // The upload body holds the cropped image as Base64 under "bytes"; decoding it gives the
        // bitmap the crop was taken from.
        val square = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals("square crop", square.width, square.height)
        // The frame's short side is 200 px, so a square crop taken after zooming in must be
        // smaller; 60..130 allows for how the zoom maps to pixels.
        assertTrue("pinch zoomed into the 200 px side: ${square.width}", square.width in 60..130)

        val body = JSONObject(synchronized(posts) { posts.last { it.first.contains("checkin-unificado") }.second })
        val resp = body.getJSONObject("responsavel")
        assertEquals(listOf("Maria Souza", "1985-03-07T03:00:00.000Z", "+55", "(11) 98765-4321"),
            listOf(resp["nome"], resp["dataNascimento"], resp["ddi"], resp["telefone"]))
        val kids = body.getJSONArray("criancas")
        assertEquals(2, kids.length())
        assertEquals(listOf("Ana Souza", "foto-1", "Leite, Outra: Pó de giz, tinta e guache"), listOf(kids.getJSONObject(0)["nome"], kids.getJSONObject(0)["fotoId"], kids.getJSONObject(0)["alergias"]))
        assertEquals("Pedro Souza", kids.getJSONObject(1)["nome"])
        assertFalse(kids.getJSONObject(1).has("fotoId"))
        assertEquals("1", body.getJSONObject("consentimento")["habilitoUsoImagem"])
    }

    @Test
    fun screenShowsConfigMessageBackErrorsAndFailureDialogThenFeedback() {
        val store = ServiceLocator.sessionStore
        // Without savePrinterConfig the totem has no oi or printer, so CADASTRAR shows the
        // configuration message and not the wizard.
        runBlocking { store.clear(); store.saveCredentials("tok", "admin") }
        waitText("CADASTRAR")
        tap("CADASTRAR")
        waitText("Totem sem OI/impressora configurados. Acesse Configurações da impressora.")
        tap("CANCELAR")
        waitText("CADASTRAR")

        runBlocking { store.savePrinterConfig("1.1.", 7) }
        tap("CADASTRAR")
        // No camera on this device: the wizard starts at the guardian's identity.
        waitText("Dados do responsável")
        tap("AVANÇAR")
        waitText("Informe o nome completo.")
        waitText("Selecione o sexo.")
        field("Nome completo").performTextInput("João Lima")
        field("Data de nascimento").performTextInput("01011980")
        tap("Masculino")
        tap("AVANÇAR")
        waitText("Contato do responsável")
        // Going back and forward again must keep the identity valid, since the next step's phone
        // field is then found without any new errors.
        tap("VOLTAR")
        waitText("Dados do responsável")
        tap("AVANÇAR")
        field("Telefone").performTextInput("1134567890")
        field("E-mail").performTextInput("joao@")
        tap("AVANÇAR")
        waitText("E-mail inválido.")
        field("E-mail").performTextInput("exemplo.com")
        tap("AVANÇAR")
        fillChild("Pedro Lima", 8, "Masculino")
        // Passes the allergy and special-needs steps of the child.
        repeat(2) { tap("AVANÇAR") }
        tap("Li e aceito o termo de consentimento")
        tap("AVANÇAR")
        waitText("Revise os dados")

        checkinReply = MockResponse().setResponseCode(500)
        tap("ENVIAR")
        // The 500 reply shows as an error on the review and does not leave the screen, so the same
        // ENVIAR can be tapped again.
        waitText("Erro 500: Server Error")
        // One success and one failure: the dialog lists the failure, and OK then opens feedback
        // for the single success.
        checkinReply = MockResponse().setBody("""{"data":{"successfulCheckins":[{"personId":1}],"failedCheckins":[{"name":"Ana","reason":"Checkin já realizado"}]}}""")
        tap("ENVIAR")
        waitText("Nem todos os cadastros foram concluídos")
        waitText("Ana: Checkin já realizado")
        tap("OK")
        waitText("Imprimindo 0 de 1…")
        assertEquals(1, ServiceLocator.printProgressHolder.state.value.expected)
    }

    // ---- helpers ----


    private fun fillChild(name: String, years: Long, sexo: String) {
        // fillChild starts from the child identity step and ends on the allergy step. It computes
        // the birth date from today, so the age stays inside the configured 1..12 whatever day the
        // test runs.
        waitText("Dados da criança")
        field("Nome completo").performTextInput(name)
        field("Data de nascimento").performTextInput(LocalDate.now().minusYears(years).format(DateTimeFormatter.ofPattern("ddMMyyyy")))
        tap(sexo)
        tap("AVANÇAR")
        waitText("Alergias e restrições alimentares")
    }

    /**
     * Matches the node that takes text input and has this label text. Scrolling is attempted but
     * its failure is ignored, because a node outside a scrollable container throws on
     * performScrollTo.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label)).also { runCatching { it.performScrollTo() } }

    private fun tap(text: String) {
        // Waits for the text first, so a tap on a step that is still appearing does not fail at
        // once.
        waitText(text)
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
        // Lets recomposition and effects settle, so the next wait or input sees the new step.
        compose.waitForIdle()
    }

    /**
     * Substring match with a 10 s limit, so longer texts such as "Criança 2: …" also satisfy
     * shorter queries.
     */
    private fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** -Dregister.shots=<folder> saves what the screen shows at this point. */
    private fun shot(name: String) {
        // Without the system property this does nothing, so normal runs write no files.
        val dir = System.getProperty("register.shots") ?: return
        compose.waitForIdle()
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Draws the window's decor view into an ARGB bitmap on the UI thread; PNG is lossless,
            // so the quality argument of 100 does not change the output.
            view.draw(Canvas(bitmap))
            File(dir).apply { mkdirs() }.resolve("$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private companion object {
        /**
         * Ages 1..12 drive the wizard's age check, and oi "1.1." matches the printer config saved
         * in before().
         */
        const val CONFIG = """{"config":{"idadeMinimaKids":1,"idadeMaximaKids":12},
            "termo":{"id":11,"descricao":"Termo de consentimento Kids","instrucoes":"Leia e aceite para continuar.",
            "termo":"Autorizo a participação da(s) criança(s) nas atividades do ministério infantil.","tipo":"KIDS"},
            "igrejaKids":{"id":1,"oi":{"value":"1.1."},"igreja":"Igreja Central"}}"""
    }
}
