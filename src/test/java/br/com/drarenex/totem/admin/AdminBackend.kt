/*
 * Scripted back end for UI tests. dispatch records each REST request and answers by path from
 * mutable response fields that a test may swap, while socket.io paths get a minimal Engine.IO
 * exchange that stores the packets the app posts. The rule starts the server, optionally clears
 * and seeds the session store, and shuts the server down afterwards.
 */
package br.com.drarenex.totem.admin

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import br.com.drarenex.totem.startTestBackend
import br.com.drarenex.totem.di.ServiceLocator
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * The back end on 127.0.0.1:18787, answering in the shapes the app's DTOs decode (as stubs/server
 * does), plus just enough Engine.IO 4 long polling for the print socket to connect and emit.
 * As a rule ordered before the compose rule it also seeds SessionStore before MainActivity starts.
 */
class AdminBackend(private val seed: (suspend () -> Unit)? = null) : Dispatcher() {
    /**
     * Reassigned by start with the server that actually bound the port, so read it only after the
     * rule has run.
     */
    var server = MockWebServer()
        private set
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val socketPackets = CopyOnWriteArrayList<String>()
    /**
     * Sids that have already received the namespace connect packet, so each session gets it once.
     */
    private val answeredSids = CopyOnWriteArrayList<String>()

    /**
     * Volatile because tests assign these on the test thread while MockWebServer threads read them
     * in dispatch.
     */
    @Volatile var login = json(200, loginBody(CHURCHES))
    @Volatile var printers = json(200, """{"success":true,"code":"OK","data":[{"id":101,"name":"Recepção Kids"},{"id":102,"name":"Berçário"}]}""")
    @Volatile var templates = json(200, """{"success":true,"data":{"templates":[{"file":"etiqueta-kids.html","description":"Etiqueta Kids 84x25","dimension":{"width":84,"height":25},"type":"CRIANCA"}]}}""")
    @Volatile var html = MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>ETIQUETA</body></html>")

    val rule = object : ExternalResource() {
        override fun before() {
            start()
            // Clearing first keeps an earlier test's session out of this one; the seed lands
            // before MainActivity starts only if this rule is ordered before the compose rule.
            seed?.let { runBlocking { ServiceLocator.sessionStore.clear(); it() } }
        }
        override fun after() = server.shutdown()
    }

    fun start() {
        server = startTestBackend(this)
    }

    fun paths() = requests.map { it.path.orEmpty() }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        // Socket traffic returns before recording, so requests and paths() hold only REST calls.
        if (path.startsWith("/socket.io/")) return socketIo(request)
        requests += request
        return when {
            path.startsWith("/core-api/api/kids/public/login?origem=") -> login
            path == "/checkin-api/api/configurations/printers" -> printers
            path == "/checkin-api/api/totem/templates" -> templates
            path.startsWith("/checkin-api/api/totem/templates/") -> html
            else -> json(404, """{"success":false,"code":"NOT_FOUND","message":"Não encontrado."}""")
        }
    }

    /**
     * A GET without sid is the handshake and gets open packet 0 with a fresh sid and no upgrades.
     * The first GET with that sid gets 40, the namespace connect. Later GETs wait half a second
     * and return noop 6, so polling goes on without spinning. POST bodies are split on the 0x1E
     * record separator, and each packet is stored.
     */
    private fun socketIo(r: RecordedRequest): MockResponse {
        fun text(body: String) = MockResponse().setHeader("Content-Type", "text/plain; charset=UTF-8").setBody(body)
        if (r.method == "POST") {
            socketPackets += r.body.readUtf8().split('\u001e')
            return text("ok")
        }
        val sid = r.requestUrl?.queryParameter("sid")
            ?: return text("""0{"sid":"s${System.nanoTime()}","upgrades":[],"pingInterval":25000,"pingTimeout":60000,"maxPayload":1000000}""")
        if (sid !in answeredSids) { answeredSids += sid; return text("""40{"sid":"n$sid"}""") }
        Thread.sleep(500)
        return text("6")
    }

    companion object {
        /** As stubs/server's seed: three churches, plus two without a name the app must drop. */
        const val CHURCHES = """[
            {"id":1,"igreja":"Igreja Central","logo":null,"token":"gumga-central","oi":{"value":"1.1."},"status":"ATIVO"},
            {"id":2,"igreja":"Igreja Norte","logo":"bG9nbw==","token":"gumga-norte","oi":{"value":"1.2."}},
            {"id":9,"igreja":" ","token":"gumga-x","oi":{"value":"9.9."}},{"id":8,"oi":{"value":"8.8."}},
            {"id":3,"igreja":"Igreja Sul","token":"gumga-sul","oi":{"value":"1.3."}}]"""
        const val ONE_CHURCH = """[{"id":1,"igreja":"Igreja Central","token":"gumga-central","oi":{"value":"1.1."}}]"""

        fun loginBody(igrejas: String, token: String = "tk-rede") =
            """{"token":"$token","user":"admin.rede","nome":"Admin da Rede","igrejas":$igrejas}"""

        fun json(code: Int, body: String): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

        /** A logged-in session with Igreja Norte selected, as the login screen leaves it. */
        suspend fun loggedIn(pin: String? = null) {
            val store = ServiceLocator.sessionStore
            store.saveCredentials("tk-rede", "admin.rede")
            store.saveIgrejaSelection("1.2.", "Igreja Norte", null, "gumga-norte")
            pin?.let { store.saveAdminPin(it) }
        }
    }
}

/**
 * On timeout, prints the whole unmerged semantics tree before rethrowing, so the screen that was
 * actually shown appears in the test output.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) = try {
    waitUntil(timeout) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println(onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE)); throw e
}
