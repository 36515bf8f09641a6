package br.com.drarenex.totem.socket

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.socket.SocketStatus
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Manual trial: mvn -q test -Dtest=NewUserTrial; screenshots in target/trial/. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [PageLoadingWebView::class], qualifiers = "w600dp-h960dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewUserTrial {
    private val out = File("target/trial").absoluteFile.apply { deleteRecursively(); mkdirs() }
    private val server = StubServer()
    @get:Rule(order = 1) val stub = server
    @get:Rule(order = 2) val setup = object : ExternalResource() {
        override fun before() {
            org.robolectric.shadows.ShadowLog.stream = System.out
            System.setProperty("brother.stub.outputDir", File(out, "labels").path)
            saveSession(impressoraId = 101, token = server.login())
            attachBrotherUsb()
        }
    }
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    private fun shot(name: String) {
        compose.runOnUiThread {
            val v = compose.activity.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File(out, "$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("TRIAL shot $name")
    }
    private fun seen(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun trial() {
        compose.waitRunning(20_000) { seen("PESQUISAR") && ServiceLocator.socketClient.status.value == SocketStatus.ONLINE }
        shot("1-identify-online")
        compose.onNodeWithText("Telefone").performTextInput("11987654321")
        compose.onNodeWithText("Data de nascimento").performTextInput("14031985")
        compose.onNodeWithText("PESQUISAR").performClick()
        compose.waitRunning(20_000) { seen("Lucas Souza") }
        compose.onNodeWithText("Lucas Souza").performClick()
        compose.onNodeWithText("Ana Souza").performClick()
        shot("2-select")
        compose.onNodeWithText("CONFIRMAR CHECK-IN", substring = true, ignoreCase = true).performClick()
        compose.waitRunning(20_000) { seen("IMPRIMINDO") || seen("CHECK-IN REALIZADO") || seen("FALHAS") }
        shot("3-feedback-first")
        println("TRIAL progress " + ServiceLocator.printProgressHolder.state.value)
        compose.waitRunning(30_000) { (File(out, "labels").list()?.size ?: 0) >= 2 }
        shot("4-feedback-printed")
        println("TRIAL progress " + ServiceLocator.printProgressHolder.state.value)
        compose.waitRunning(30_000) { seen("PESQUISAR") }
        shot("5-identify-again")
        server.after()
        compose.waitRunning(30_000) { seen("Reconectando") || seen("Sem conexão") }
        shot("6-identify-server-stopped")
    }
}
