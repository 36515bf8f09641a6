package br.com.drarenex.totem.ui.locale

import androidx.core.os.LocaleListCompat
import br.com.drarenex.totem.data.auth.SessionStore
import br.com.drarenex.totem.ui.flow.PublicConfigCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Aplica o idioma preferencial em runtime através do callback `apply`.
 * Combina `Session.idioma` (sessão logada) e `PublicConfigBundle.config.idioma`;
 * o idioma da configuração prevalece e o da sessão é usado quando ele falta.
 * Reaplica automaticamente quando o idioma resultante muda.
 *
 * Mapeamento BCP-47:
 * - "pt" -> "pt-BR"
 * - "en" -> "en"
 * - "es" -> "es"
 */
class LocaleApplier(
    private val sessionStore: SessionStore,
    private val publicConfigCache: PublicConfigCache,
    private val apply: (LocaleListCompat) -> Unit,
) {

    fun start(scope: CoroutineScope) {
        // Nothing is applied until both the session and the config flow have emitted once.
        combine(
            sessionStore.session.map { it?.idioma },
            publicConfigCache.bundle.map { it?.config?.idioma },
        ) { sessionLocale, configLocale ->
            configLocale ?: sessionLocale
        }
            .map { it.toLocaleTag() }
            .distinctUntilChanged()
            .onEach { tag ->
                val list = if (tag.isNullOrBlank()) {
                    // A null or blank tag still calls apply, with an empty list.
                    LocaleListCompat.getEmptyLocaleList()
                } else {
                    LocaleListCompat.forLanguageTags(tag)
                }
                apply(list)
            }
            .launchIn(scope)
    }

    /**
     * Case-insensitive: "PT_br" becomes "pt-BR" and "en-US" becomes "en"; other values such as
     * "fr" pass through unchanged.
     */
    private fun String?.toLocaleTag(): String? = when (this?.lowercase()) {
        "pt", "pt-br", "pt_br" -> "pt-BR"
        "en", "en-us", "en_us" -> "en"
        "es", "es-es", "es_es" -> "es"
        null, "" -> null
        else -> this
    }
}
