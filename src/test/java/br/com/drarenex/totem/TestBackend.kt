package br.com.drarenex.totem

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import java.net.BindException
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf

/**
 * A MockWebServer on 127.0.0.1:18787, where the tests point the app's back ends (pom's
 * totem.backendUrl). Other test runs on this machine may hold the port for a while: wait for it.
 */
fun startTestBackend(dispatcher: Dispatcher): MockWebServer {
    val end = System.currentTimeMillis() + 180_000
    while (true) {
        val server = MockWebServer().apply { this.dispatcher = dispatcher }
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 18787)
            return server
        } catch (e: BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(250)
        }
    }
}

/** Runs the main looper until [condition] holds (view model coroutines resume there). */
fun runMainLooperUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
