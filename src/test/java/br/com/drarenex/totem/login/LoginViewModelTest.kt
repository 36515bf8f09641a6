/*
 * Drives LoginViewModel through each login outcome in turn and checks both its uiState and what
 * SessionStore holds afterwards. submit() clears the store, sets the backend's login answer and
 * builds a fresh view model. It then submits and spins the main looper until isSubmitting drops.
 * Every case therefore starts from an empty store and a new state.
 */
package br.com.drarenex.totem.login

import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.admin.AdminBackend
import br.com.drarenex.totem.admin.AdminBackend.Companion.json
import br.com.drarenex.totem.admin.AdminBackend.Companion.loginBody
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.runMainLooperUntil
import br.com.drarenex.totem.ui.login.LoginUiState
import br.com.drarenex.totem.ui.login.LoginViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** LoginViewModel over the real use cases, AuthRepositoryImpl and SessionStore. */
@RunWith(AndroidJUnit4::class)
class LoginViewModelTest {

    private val backend = AdminBackend(seed = {})

    @get:Rule
    val backendRule = backend.rule

    private val store get() = ServiceLocator.sessionStore

    /**
     * Returns the view model as well, for the picker case that must continue after submit.
     */
    private fun submit(answer: okhttp3.mockwebserver.MockResponse): Pair<LoginViewModel, LoginUiState> {
        runBlocking { store.clear() }
        backend.login = answer
        val vm = LoginViewModel(ServiceLocator.loginUseCase, ServiceLocator.selectIgrejaUseCase)
        // Surrounding spaces are trimmed before sending, as the recorded body shows.
        vm.onUserChange(" admin.rede ")
        vm.onPasswordChange("rede123")
        vm.onSubmit()
        // onSubmit sets isSubmitting synchronously, before any response arrives.
        assertTrue(vm.uiState.value.isSubmitting)
        runMainLooperUntil(15_000) { !vm.uiState.value.isSubmitting }
        return vm to vm.uiState.value
    }

    private fun oi() = runBlocking { store.session.first()?.oi }

    @Test
    fun everyLoginOutcomeEndsInItsOwnState() {
        // No church: logged in, nothing to pick or select.
        submit(json(200, loginBody("[]"))).second.let {
            assertTrue(it.loginSuccess); assertFalse(it.showIgrejaPicker); assertNull(it.error)
        }
        assertEquals("""{"user":"admin.rede","password":"rede123"}""", backend.requests.last().body.readUtf8())
        assertEquals("tk-rede", runBlocking { store.session.first()?.token })
        // With no church, no oi is stored.
        assertNull(oi())

        // One church: selected at once.
        submit(json(200, loginBody(AdminBackend.ONE_CHURCH))).second.let {
            assertTrue(it.loginSuccess); assertFalse(it.showIgrejaPicker)
        }
        assertEquals("1.1.", oi())
        assertEquals("gumga-central", runBlocking { store.igrejaGumgaToken.first() })

        // Several: the picker lists only the named ones and waits for the choice.
        val (vm, several) = submit(json(200, loginBody(AdminBackend.CHURCHES)))
        assertTrue(several.showIgrejaPicker); assertFalse(several.loginSuccess)
        assertEquals(listOf("Igreja Central", "Igreja Norte", "Igreja Sul"), several.igrejas.map { it.nome })
        assertNull(oi())
        // Index 2 in the listed names is Igreja Sul, whose oi is 1.3.
        vm.onIgrejaSelected(several.igrejas[2])
        runMainLooperUntil(15_000) { vm.uiState.value.loginSuccess }
        assertFalse(vm.uiState.value.showIgrejaPicker)
        assertEquals("1.3.", oi())
        assertEquals("gumga-sul", runBlocking { store.igrejaGumgaToken.first() })

        // Failures keep the form, show their message and store nothing.
        val failures = listOf(
            json(401, """{"success":false,"code":"UNAUTHORIZED"}""") to "Usuário ou senha inválidos.",
            json(500, """{"success":false}""") to "Erro 500: Server Error",
            json(200, loginBody("[]", token = " ")) to "Erro 200: Resposta de login sem token.",
            json(200, """{"user":"admin.rede","igrejas":[]}""") to "Erro 200: Resposta de login sem token.",
        )
        // A 401 without a message still maps to the fixed text, and a 500 shows its status and
        // reason. A blank or missing token fails even with status 200.
        for ((answer, message) in failures) {
            submit(answer).second.let { assertEquals(message, it.error); assertFalse(it.loginSuccess) }
            // No failure leaves a session behind.
            assertNull(runBlocking { store.session.first() })
        }

        // Nobody listening: offline.
        backend.server.shutdown()
        // With the server shut down the request cannot connect, and that maps to the offline
        // message whatever answer was queued.
        assertEquals("Sem conexão. Verifique a rede.", submit(json(200, "")).second.error)
    }
}
