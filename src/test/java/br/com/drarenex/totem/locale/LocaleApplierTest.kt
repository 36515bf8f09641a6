/*
 * Checks that the app locale comes from the church's public config when one is cached, and
 * otherwise from the session's stored language. It also checks that LocaleApplier normalises
 * stored language strings into locale tags. The first test watches AppCompatDelegate through the
 * running activity. The second runs a separate LocaleApplier with an empty cache and records what
 * it would apply.
 */
package br.com.drarenex.totem.locale

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.drarenex.totem.MainActivity
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.result.ApiResult
import br.com.drarenex.totem.socket.StubServer
import br.com.drarenex.totem.socket.saveSession
import br.com.drarenex.totem.data.printer.await
import br.com.drarenex.totem.ui.flow.PublicConfigCache
import br.com.drarenex.totem.ui.locale.LocaleApplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocaleApplierTest {

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun appLocales() = AppCompatDelegate.getApplicationLocales().toLanguageTags()

    @Test
    fun churchConfigLanguageWinsOverTheSessionsAndReachesAppCompat() {
        // Started and stopped by hand inside this test, so only this test has a server.
        val server = StubServer().apply { before() }
        try {
            saveSession(impressoraId = 101)
            runBlocking { ServiceLocator.sessionStore.saveLocale("en") }
            compose.await(10_000) { appLocales() == "en" }

            // Igreja Central's config says "pt-BR".
            val r = runBlocking { ServiceLocator.loadPublicConfigUseCase("1.1.", 101, forceRefresh = true) }
            assertTrue(r.toString(), r is ApiResult.Ok)
            // The loaded config overrides the session's "en".
            compose.await(10_000) { appLocales() == "pt-BR" }

            ServiceLocator.publicConfigCache.clear()
            // With the cache cleared, the session language applies again.
            compose.await(10_000) { appLocales() == "en" }
        } finally {
            server.after()
        }
    }

    @Test
    fun sessionLanguagesMapToLocaleTags() {
        saveSession(impressoraId = null)
        val applied = mutableListOf<String>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // The lambda records tags instead of applying them, and Main.immediate runs the collection
        // on the test's main looper.
        LocaleApplier(ServiceLocator.sessionStore, PublicConfigCache()) { applied += it.toLanguageTags() }.start(scope)
        // A region is kept only for Portuguese: "pt" and "PT_br" become pt-BR, while "en-US" and
        // "es_es" lose theirs. An empty value gives an empty tag.
        val cases = listOf("PT_br" to "pt-BR", "en-US" to "en", "es_es" to "es", "fr" to "fr", "" to "", "pt" to "pt-BR")
        try {
            // Waits for the value applied at start before saving anything.
            compose.await(10_000) { applied.isNotEmpty() }
            for ((idioma, tag) in cases) {
                val before = applied.size
                runBlocking { ServiceLocator.sessionStore.saveLocale(idioma) }
                // Each saved value must produce a new entry, which is why consecutive cases all
                // differ.
                compose.await(10_000) { applied.size > before }
                assertEquals(idioma, tag, applied.last())
            }
        } finally {
            scope.cancel()
        }
    }
}
