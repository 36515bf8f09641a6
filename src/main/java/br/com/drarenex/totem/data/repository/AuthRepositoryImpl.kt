/*
 * Logs a user in through the auth API, saves the returned token and user name in the session
 * store, and returns the stored session together with the churches the response lists. The
 * credentials are saved before any church is chosen. Later, selectIgreja writes the chosen
 * church's data to the same store, and logout asks the store to clear only the authentication
 * data.
 */
package br.com.drarenex.totem.data.repository

import android.util.Log

import br.com.drarenex.totem.data.auth.SessionStore
import br.com.drarenex.totem.data.network.GileadeAuthApi
import br.com.drarenex.totem.data.network.dto.IgrejaDto
import br.com.drarenex.totem.data.network.dto.LoginDto
import br.com.drarenex.totem.domain.model.Igreja
import br.com.drarenex.totem.domain.model.LoginResult
import br.com.drarenex.totem.domain.model.Session
import br.com.drarenex.totem.domain.repository.AuthRepository
import br.com.drarenex.totem.domain.result.ApiResult

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import retrofit2.HttpException

/**
 * O login roda em `Dispatchers.IO` via `withContext`, sem bloquear a
 * thread de quem chama.
 */
class AuthRepositoryImpl(
    private val api: GileadeAuthApi,
    private val sessionStore: SessionStore,
) : AuthRepository {

    override suspend fun login(user: String, password: String): ApiResult<LoginResult> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.login(body = LoginDto(user = user, password = password))
                Log.i(
                    "AuthRepository",
                    "login response: hasToken=${response.token != null}, " +
                        "igrejas=${response.igrejas.size}, user=${response.effectiveUser}",
                )
                // A missing or blank token is returned as an HttpError with code 200 even though
                // the HTTP call succeeded, so callers see a failed login and nothing is saved.
                val sessionToken = response.effectiveToken?.takeIf { it.isNotBlank() }
                    ?: return@withContext ApiResult.HttpError(
                        code = 200,
                        message = "Resposta de login sem token.",
                    )

                // Persiste o token + usuário antes da escolha da igreja.
                sessionStore.saveCredentials(
                    token = sessionToken,
                    user = response.effectiveUser ?: user,
                )

                // Reads the first value the store's session flow emits after saving; if that value
                // is null, a session is built from the token and the typed user name, with the
                // other four fields null.
                val domainSession = sessionStore.session.first()
                    ?: Session(sessionToken, user, null, null, null, null)

                // Church entries that fail mapping are dropped, so the list can be empty even when
                // the response had entries.
                val igrejas = response.igrejas.mapNotNull { it.toDomainOrNull() }

                ApiResult.Ok(
                    LoginResult(
                        session = domainSession,
                        igrejas = igrejas,
                    ),
                )
            } catch (e: HttpException) {
                // A non-2xx status becomes HttpError with that status code, an IOException becomes
                // Offline, and any other Throwable becomes Unknown; the broad catch comes last so
                // the narrower ones match first.
                ApiResult.HttpError(e.code(), e.message())
            } catch (e: IOException) {
                ApiResult.Offline
            } catch (e: Throwable) {
                ApiResult.Unknown(e)
            }
        }

    /**
     * Stores the church's oi, name, logo and token in the session store.
     */
    override suspend fun selectIgreja(igreja: Igreja) {
        sessionStore.saveIgrejaSelection(
            oi = igreja.oi,
            nome = igreja.nome,
            logoBase64 = igreja.logoBase64,
            gumgaToken = igreja.token,
        )
    }

    override suspend fun logout() {
        // Limpa apenas os dados de autenticação.
        sessionStore.clearAuthOnly()
    }

    /** Retorna null para registros sem o campo `igreja` (nome). */
    private fun IgrejaDto.toDomainOrNull(): Igreja? {
        // A blank name is rejected just like a missing one, and oi is taken from its value field,
        // or null if absent.
        val nome = igreja?.takeIf { it.isNotBlank() } ?: return null
        return Igreja(
            id = id,
            nome = nome,
            logoBase64 = logo,
            oi = oi?.value,
            token = token,
        )
    }
}
