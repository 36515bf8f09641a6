package br.com.drarenex.totem.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import br.com.drarenex.totem.domain.model.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persiste em DataStore: token, usuário, oi escolhida, id da impressora, idioma,
 * template ativo, dados da igreja selecionada e PIN de administrador.
 */
class SessionStore(private val context: Context) {

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("token")
        private val KEY_USER = stringPreferencesKey("user")
        private val KEY_OI = stringPreferencesKey("oi")
        private val KEY_IMPRESSORA_ID = intPreferencesKey("impressora_id")
        private val KEY_IDIOMA = stringPreferencesKey("idioma")
        private val KEY_TEMPLATE = stringPreferencesKey("template_ativo")
        private val KEY_IGREJA_NOME = stringPreferencesKey("igreja_nome")
        private val KEY_IGREJA_LOGO = stringPreferencesKey("igreja_logo")
        private val KEY_IGREJA_GUMGA_TOKEN = stringPreferencesKey("igreja_gumga_token")
        /**
         * The string names are the stored keys; renaming one orphans values already saved on the
         * device.
         */
        private val KEY_ADMIN_PIN = stringPreferencesKey("admin_pin")
    }

    /** Sessão atual; null quando token ou usuário não estão salvos. */
    val session: Flow<Session?> = context.dataStore.data.map { p ->
        val token = p[KEY_TOKEN] ?: return@map null
        // Both token and user must be present, so a store holding only one of them still yields a
        // null session.
        val user = p[KEY_USER] ?: return@map null
        Session(
            token = token,
            user = user,
            oi = p[KEY_OI],
            impressoraId = p[KEY_IMPRESSORA_ID],
            idioma = p[KEY_IDIOMA],
            templateAtivo = p[KEY_TEMPLATE]
        )
    }

    /** Preferências de impressão salvas (cada campo nulo quando ausente). */
    val printerPrefs: Flow<PrinterPrefs> = context.dataStore.data.map { p ->
        PrinterPrefs(
            oi = p[KEY_OI],
            impressoraId = p[KEY_IMPRESSORA_ID],
            idioma = p[KEY_IDIOMA],
            templateAtivo = p[KEY_TEMPLATE]
        )
    }

    /** Token GUMGA da igreja selecionada. Null = não salvo. */
    val igrejaGumgaToken: Flow<String?> = context.dataStore.data.map { it[KEY_IGREJA_GUMGA_TOKEN] }
    /** Logo da igreja em Base64. Null = sem logo. */
    val igrejaLogoBase64: Flow<String?> = context.dataStore.data.map { it[KEY_IGREJA_LOGO] }

    /** PIN de administrador. Null = ainda não criado. */
    val adminPin: Flow<String?> = context.dataStore.data.map { it[KEY_ADMIN_PIN] }

    suspend fun saveCredentials(token: String, user: String) {
        // Both keys are written in one edit, so session never emits a token paired with a stale
        // user.
        context.dataStore.edit { p ->
            p[KEY_TOKEN] = token
            p[KEY_USER] = user
        }
    }

    suspend fun savePrinterConfig(oi: String, impressoraId: Int) {
        // Written together so printerPrefs never pairs a new oi with the old printer id.
        context.dataStore.edit { p ->
            p[KEY_OI] = oi
            p[KEY_IMPRESSORA_ID] = impressoraId
        }
    }

    suspend fun saveImpressoraId(impressoraId: Int) {
        context.dataStore.edit { p ->
            p[KEY_IMPRESSORA_ID] = impressoraId
        }
    }

    /**
     * Gravação em uma só edição do contexto da igreja: oi, nome, logo e token GUMGA.
     * oi nula ou em branco não sobrescreve a atual; os demais, nulos ou em branco, são removidos.
     */
    suspend fun saveIgrejaSelection(
        oi: String?,
        nome: String?,
        logoBase64: String?,
        gumgaToken: String?
    ) {
        // One edit keeps the church context atomic, so readers never see a new oi with the old
        // name, logo or GUMGA token. A blank oi keeps the previous one while the other three are
        // cleared.
        context.dataStore.edit { p ->
            oi?.takeIf { it.isNotBlank() }?.let { p[KEY_OI] = it }
            if (!nome.isNullOrBlank()) p[KEY_IGREJA_NOME] = nome else p.remove(KEY_IGREJA_NOME)
            if (!logoBase64.isNullOrBlank()) p[KEY_IGREJA_LOGO] = logoBase64 else p.remove(KEY_IGREJA_LOGO)
            if (!gumgaToken.isNullOrBlank()) p[KEY_IGREJA_GUMGA_TOKEN] = gumgaToken else p.remove(KEY_IGREJA_GUMGA_TOKEN)
        }
    }

    suspend fun saveAdminPin(pin: String) {
        context.dataStore.edit { p -> p[KEY_ADMIN_PIN] = pin }
    }

    suspend fun saveLocale(idioma: String) {
        context.dataStore.edit { p -> p[KEY_IDIOMA] = idioma }
    }

    /** Template ativo escolhido pelo usuário. */
    suspend fun saveActiveTemplate(templateId: String) {
        context.dataStore.edit { p -> p[KEY_TEMPLATE] = templateId }
    }

    /** Desloga sem apagar as preferências de impressão (limpa só auth). */
    suspend fun clearAuthOnly() {
        // Printer, locale, template, church data and admin PIN survive, but session turns null
        // because the token is gone.
        context.dataStore.edit { p ->
            p.remove(KEY_TOKEN)
            p.remove(KEY_USER)
        }
    }

    suspend fun clear() {
        // This also erases the admin PIN and printer preferences, so adminPin reads null again.
        context.dataStore.edit { it.clear() }
    }
}
