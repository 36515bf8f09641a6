/*
 * Runs a JUnit rule around a MockWebServer. Its dispatcher sends check-in lookups, check-in
 * submits and church-config requests to handlers that tests can replace, and it answers Socket.IO
 * polling separately, so that traffic never enters the request log. before() starts the server
 * through startTestBackend, then resets the shared ServiceLocator session, flow state, print
 * progress and config cache, so each test starts from the same session. after() frees any parked
 * poll before shutting the server down. Tests can swap lookup and submit at any point, and the
 * companion builds the JSON bodies they return.
 */
package br.com.drarenex.totem.checkin

import br.com.drarenex.totem.startTestBackend
import br.com.drarenex.totem.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The back end on 127.0.0.1:18787 in the JSON shapes of stubs/server/server.js, plus just enough of
 * the Engine.IO polling handshake for the app's Socket.IO client to report ONLINE. Before the
 * activity starts it saves the starting session: a church (oi 1.1.) and printer 101.
 */
class CheckinBackend(private val socket: Boolean = true, private val printer: Int? = 101) : ExternalResource() {
    /**
     * before() replaces this with the server that startTestBackend returns, so read it only after
     * the rule has run.
     */
    var server = MockWebServer()
        private set
    /**
     * Every non-socket request in arrival order. The dispatcher appends on server threads while
     * the test thread reads, which is why this is a CopyOnWriteArrayList.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** Bodies of the check-in POSTs, in order. */
    val submitted = CopyOnWriteArrayList<String>()
    /** Answers GET totem/checkin: phone digits and ISO date in, response out. */
    @Volatile var lookup: (phone: String, dob: String) -> MockResponse = { _, _ -> notFound() }
    /** Answers POST totem/checkin: the request body in, response out. */
    @Volatile var submit: (body: String) -> MockResponse = { json(SUBMIT_OK_2) }
    /**
     * Stays at one until after(). Idle Engine.IO polls block on it, so counting it down lets their
     * threads return before shutdown.
     */
    private val release = CountDownLatch(1)
    /**
     * Numbers handshakes so that each one hands out a distinct sid: s1, s2, and so on.
     */
    private val sids = java.util.concurrent.atomic.AtomicInteger()
    /**
     * Holds the sids that have already received the namespace CONNECT. add() returns true only the
     * first time for a sid, so the ack branch runs once per sid.
     */
    private val acked = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    override fun before() {
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // encodedPath leaves out the query, so GET lookups match on the path alone and
                // their parameters are read separately.
                val path = request.requestUrl!!.encodedPath
                // Socket traffic returns before it is logged, so requests holds only the API calls
                // that tests count.
                if (path.startsWith("/socket.io")) return engineIo(request)
                requests += request
                val url = request.requestUrl!!
                return when {
                    // A missing query parameter becomes an empty string. For example,
                    // ?phoneNumber=11987654321&dob=1985-03-14 calls lookup("11987654321",
                    // "1985-03-14").
                    path == "/checkin-api/api/totem/checkin" && request.method == "GET" ->
                        lookup(url.queryParameter("phoneNumber").orEmpty(), url.queryParameter("dob").orEmpty())
                    // Any other method on this path counts as a submit. readUtf8 consumes the
                    // body, so it is read once, recorded in submitted, and then handed to submit.
                    path == "/checkin-api/api/totem/checkin" -> submit(request.body.readUtf8().also { submitted += it })
                    path == "/core-api/api/kids/public/config-com-termo" -> json(CONFIG)
                    else -> notFound()
                }
            }
        }
        // The server comes back already started with this dispatcher installed.
        server = startTestBackend(dispatcher)
        // Blocking here finishes the session writes before the activity rule, which the flow tests
        // chain after this one, launches the app.
        runBlocking {
            val s = ServiceLocator.sessionStore
            // Cleared first so that credentials or a printer left by an earlier test cannot carry
            // over.
            s.clear()
            s.saveCredentials("token-1", "admin.central")
            s.saveIgrejaSelection("1.1.", "Igreja Central", null, "gumga-central")
            // With printer = null no printer is saved, and the session has none.
            if (printer != null) s.savePrinterConfig("1.1.", printer)
        }
        ServiceLocator.checkinFlowState.reset()
        ServiceLocator.printProgressHolder.reset()
        ServiceLocator.publicConfigCache.clear()
    }

    override fun after() {
        // Counted down before shutdown so that polls parked in engineIo stop waiting instead of
        // holding server threads for up to 60 s.
        release.countDown()
        server.shutdown()
    }

    /** Engine.IO v4 over long polling: handshake, the namespace CONNECT ack, then idle polls. */
    private fun engineIo(request: RecordedRequest): MockResponse {
        // With socket = false, every Engine.IO request gets the 404 body, so the client never
        // reaches ONLINE.
        if (!socket) return notFound()
        val sid = request.requestUrl!!.queryParameter("sid")
        // POST is checked before sid, so client packets are never treated as polls.
        return when {
            // Packets the client posts are answered with ok and otherwise ignored.
            request.method == "POST" -> MockResponse().setBody("ok")
            // A GET without a sid is the open handshake. It returns packet type 0 with a new sid
            // and no upgrades, so the client stays on polling. The 600000 ms ping values mean no
            // ping falls due during a test.
            sid == null -> MockResponse().setBody("""0{"sid":"s${sids.incrementAndGet()}","upgrades":[],"pingInterval":600000,"pingTimeout":600000,"maxPayload":1000000}""")
            // The first poll for a sid gets 40, the namespace CONNECT ack. Later polls wait for
            // release, or at most 60 s, and then return 6 (noop), so there is always one quiet
            // long poll open.
            acked.add(sid) -> MockResponse().setBody("""40{"sid":"n$sid"}""")
            else -> { release.await(60, TimeUnit.SECONDS); MockResponse().setBody("6") }
        }
    }

    companion object {
        fun json(body: String, code: Int = 200) =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
        /**
         * This is also the default lookup answer, so an unmatched phone reads as an unknown
         * guardian.
         */
        fun notFound() = json("""{"success":false,"code":"NOT_FOUND","message":"Responsável não encontrado."}""", 404)
        /**
         * Dates are counted back from today, so ages stay fixed whenever the test runs. For
         * example, iso(1, days = 1) is one day short of a first birthday.
         */
        fun iso(yearsAgo: Long, days: Long = 0): String = LocalDate.now().minusYears(yearsAgo).plusDays(days).toString()

        /**
         * children is spliced into the array as raw text, so callers pass child() strings joined
         * with commas.
         */
        fun lookupBody(name: String, children: String = "") =
            """{"success":true,"code":"OK","data":{"guardian":{"id":1001,"name":"$name","photoId":null,"guardian":true,
               "familyId":501,"familyName":"Família Souza","telefone":"11987654321"},"children":[$children]}}"""
        /**
         * A null dob or sala is written as JSON null, not as a quoted string.
         */
        fun child(id: Long, nome: String, dob: String?, sala: String? = null, ativo: Boolean = false) =
            """{"id":$id,"nome":"$nome","dataNascimento":${dob?.let { "\"$it\"" }},"sala":${sala?.let { "\"$it\"" }},"checkinAtivo":$ativo}"""

        const val SUBMIT_OK_2 = """{"success":true,"code":"OK","message":"2 check-in(s)","data":{"successfulCheckins":[
            {"personId":2001,"name":"Lucas Souza","codigoEtiqueta":7},{"personId":2002,"name":"Ana Souza","codigoEtiqueta":8}],
            "failedCheckins":[]},"expectedLabels":2}"""

        /**
         * Ages 1 to 12 with permiteReCheckin false. These values drive the disabled reasons on the
         * select screen.
         */
        const val CONFIG = """{"config":{"codigoPais":"BR","idioma":"pt-BR","idadeMinimaKids":1,"idadeMaximaKids":12,
            "cpfObrigatorioCadastroKids":false,"enderecoKidsObrigatorio":false,"fotoObrigatoriaCheckin":false,
            "permiteReCheckin":false,"aprovacaoCheckin":false,"v2MyKids":true},
            "termo":{"id":11,"descricao":"Termo","instrucoes":null,"termo":"Autorizo.","tipo":"KIDS","usoImagemObrigatorio":false},
            "igrejaKids":{"id":1,"oi":{"value":"1.1."},"igreja":"Igreja Central","logo":null,"token":"gumga-central"}}"""
    }
}

/** Saves a PNG of the window when -Dcheckin.shots=<dir> is set (for looking at the screens). */
fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, out androidx.activity.ComponentActivity>.shot(name: String) {
    // Without the property the function returns before waiting, so normal runs take no
    // screenshots.
    val dir = System.getProperty("checkin.shots") ?: return
    // Waits for Compose to settle so that the capture shows a finished frame.
    waitForIdle()
    runOnUiThread {
        val view = activity.window.decorView
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        // mkdirs creates the folder if it is missing, and use closes the stream even if compress
        // throws.
        java.io.File(dir).apply { mkdirs() }.resolve("$name.png").outputStream()
            .use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
}
