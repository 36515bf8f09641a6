/*
 * Puts three network APIs behind the registration repository. Each call runs on the IO dispatcher,
 * and its outcome becomes an ApiResult. In every method, an HTTP error becomes HttpError with its
 * status code and message, an IOException becomes Offline, and any other throwable becomes
 * Unknown, so callers get a result value rather than an exception. The methods share no state and
 * need no particular call order.
 */
package br.com.drarenex.totem.data.repository

import br.com.drarenex.totem.data.network.PessoaPublicApi
import br.com.drarenex.totem.data.network.PublicConfigApi
import br.com.drarenex.totem.data.network.UnifiedCheckinApi
import br.com.drarenex.totem.data.network.dto.FotoUploadRequestDto
import br.com.drarenex.totem.data.network.dto.UnifiedCheckinDto
import br.com.drarenex.totem.domain.model.CheckinFailure
import br.com.drarenex.totem.domain.model.CheckinSubmitOutcome
import br.com.drarenex.totem.domain.model.PublicConfigBundle
import br.com.drarenex.totem.domain.repository.RegistrationRepository
import br.com.drarenex.totem.domain.result.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException

class RegistrationRepositoryImpl(
    private val configApi: PublicConfigApi,
    private val checkinApi: UnifiedCheckinApi,
    private val pessoaApi: PessoaPublicApi
) : RegistrationRepository {

    override suspend fun loadConfigWithTerm(oi: String, impressoraId: Int): ApiResult<PublicConfigBundle> =
        withContext(Dispatchers.IO) {
            try {
                ApiResult.Ok(configApi.configWithTerm(oi, impressoraId).toDomain())
            } catch (e: HttpException) {
                ApiResult.HttpError(e.code(), e.message())
            } catch (e: IOException) {
                // Connection failures and socket timeouts are IOExceptions here, so they count as
                // offline rather than unknown.
                ApiResult.Offline
            } catch (e: Throwable) {
                ApiResult.Unknown(e)
            }
        }

    override suspend fun submit(
        body: UnifiedCheckinDto
    ): ApiResult<CheckinSubmitOutcome> = withContext(Dispatchers.IO) {
        try {
            val response = checkinApi.submit(body)
            // Each failed check-in keeps only its person id, name and reason for the domain
            // outcome.
            val failedDomain = response.getFailedCheckins().map {
                CheckinFailure(personId = it.personId, name = it.name, reason = it.reason)
            }
            // Successful count: server list size, else positive label count, else requested minus failed
            val successCount = response.data?.successfulCheckins?.size
                ?: response.getLabelCount().takeIf { it > 0 }
                ?: (body.criancas.size - failedDomain.size).coerceAtLeast(0)
            // Worked example: with no server list, a label count of 0, three children sent and one
            // failure, successCount is 2; a label count of 5 would give 5 instead.
            ApiResult.Ok(
                CheckinSubmitOutcome(
                    successCount = successCount,
                    failures = failedDomain
                )
            )
        } catch (e: HttpException) {
            ApiResult.HttpError(e.code(), e.message())
        } catch (e: IOException) {
            ApiResult.Offline
        } catch (e: Throwable) {
            ApiResult.Unknown(e)
        }
    }

    override suspend fun uploadFoto(bytesBase64: String, name: String): ApiResult<String> =
        withContext(Dispatchers.IO) {
            try {
                val url = pessoaApi.uploadFoto(FotoUploadRequestDto(bytes = bytesBase64, name = name))
                // A blank URL (empty or only whitespace) is treated as a failed upload, never
                // returned as Ok.
                if (url.isBlank()) {
                    ApiResult.Unknown(IllegalStateException("Resposta de upload vazia"))
                } else {
                    ApiResult.Ok(url)
                }
            } catch (e: HttpException) {
                ApiResult.HttpError(e.code(), e.message())
            } catch (e: IOException) {
                ApiResult.Offline
            } catch (e: Throwable) {
                ApiResult.Unknown(e)
            }
        }
}
