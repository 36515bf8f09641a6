package br.com.drarenex.totem.socket

import android.webkit.WebView
import br.com.drarenex.totem.data.printer.brotherUsbDevice
import br.com.drarenex.totem.data.printer.plugUsb
import br.com.drarenex.totem.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * stubs/server started with node on 127.0.0.1:18787 (the tests' Socket.IO and API URL), or another
 * node [args] run in stubs/server that prints a line holding [ready] once it listens.
 */
class StubServer(
    private val args: List<String> = listOf("server.js"),
    private val ready: String = "stub server on",
) : ExternalResource() {
    private var process: Process? = null
    private val http = OkHttpClient()
    private val base = "http://127.0.0.1:18787"

    /** Starts node; while another run holds the port (EADDRINUSE) it tries again, up to 2 min. */
    public override fun before() {
        val dir = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/server") }.first { File(it, "server.js").exists() }
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            val p = ProcessBuilder(listOf("node") + args).directory(dir).redirectErrorStream(true)
                .apply { environment()["PORT"] = "18787" }.start()
            val out = p.inputStream.bufferedReader()
            val first = out.readLine()
            if (first != null && first.contains(ready)) {
                process = p
                Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
                return
            }
            val rest = out.readText()
            p.waitFor(10, TimeUnit.SECONDS)
            check("EADDRINUSE" in rest && System.currentTimeMillis() < deadline) { "stub server did not start: $first\n$rest" }
            Thread.sleep(1_000)
        }
    }

    public override fun after() {
        process?.let { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        process = null
    }

    private val json = "application/json".toMediaType()

    /** admin.central's session token. */
    fun login(): String = post("$base/core-api/api/kids/public/login?origem=totem",
        """{"user":"admin.central","password":"central123"}""".toRequestBody(json)).getString("token")

    /** Checks the children in at printer 101 of church 1.1., as admin.central. */
    fun checkIn(guardianId: Long, familyId: Long, personIds: List<Long>): JSONObject {
        val body = """{"guardianId":$guardianId,"familyId":$familyId,"printerId":101,"personIds":$personIds}"""
        return post("$base/checkin-api/api/totem/checkin", body.toRequestBody(json),
            "Authorization" to "Bearer ${login()}", "oi" to "1.1.")
    }

    private fun post(url: String, body: okhttp3.RequestBody, vararg headers: Pair<String, String>): JSONObject {
        val req = Request.Builder().url(url).post(body).apply { headers.forEach { header(it.first, it.second) } }.build()
        return http.newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }
}

/** A session of admin.central on church 1.1. with printer [impressoraId] (null: none). */
fun saveSession(impressoraId: Int?, token: String = "token") = runBlocking {
    val store = ServiceLocator.sessionStore
    store.clear()
    store.saveCredentials(token, "admin.central")
    if (impressoraId != null) store.savePrinterConfig("1.1.", impressoraId)
}

/** A Brother QL-810W on USB, with permission, as the USB manager lists it. */
fun attachBrotherUsb() = plugUsb(brotherUsbDevice("QL-810W"))

/**
 * Robolectric's WebView loads no page and calls no client unless told to: this one reports each
 * loadDataWithBaseURL as a page that loaded, as Chromium would (it still draws nothing).
 */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        lastData = data
        last = this
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    companion object {
        /** The page last loaded. */
        var lastData: String? = null
        /** The WebView that loaded it. */
        var last: PageLoadingWebView? = null
    }
}
