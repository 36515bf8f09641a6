/*
 * Wraps TotemApi calls for guardian lookup and check-in submission, running each on Dispatchers.IO
 * and turning every outcome into an ApiResult instead of throwing. Both methods catch any
 * throwable from the call chain with runCatching and map HttpException to HttpError, IOException
 * to Offline and anything else to Unknown. Only the lookup treats a 404 as a successful empty
 * result, so callers can tell a missing guardian from a failed request. Submission builds a
 * TotemCheckinDto, then derives a success count and a list of per-person failures from the
 * response.
 */
package br.com.drarenex.totem.data.repository

import br.com.drarenex.totem.data.network.TotemApi
import br.com.drarenex.totem.data.network.dto.TotemCheckinDto
import br.com.drarenex.totem.domain.model.CheckinFailure
import br.com.drarenex.totem.domain.model.CheckinSubmitOutcome
import br.com.drarenex.totem.domain.model.Responsavel
import br.com.drarenex.totem.domain.repository.CheckinRepository
import br.com.drarenex.totem.domain.result.ApiResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Implementação de [CheckinRepository]:
 * - Busca do responsável por telefone + data de nascimento
 * - Submissão do check-in com lista de pessoas
 */
class CheckinRepositoryImpl(
    private val api: TotemApi
) : CheckinRepository {

    override suspend fun findByPhoneDob(phone: String, dob: String): ApiResult<Responsavel?> = withContext(Dispatchers.IO) {
        runCatching { api.findByPhoneDob(phone, dob).toDomainOrNull() }
            .fold(
                onSuccess = { responsavel ->
                    ApiResult.Ok(responsavel)
                },
                onFailure = { error ->
                    when (error) {
                        is HttpException -> {
                            // 404 = não encontrado → Ok(null)
                            if (error.code() == 404) {
                                ApiResult.Ok(null)
                            } else {
                                // Any other status, such as 500, keeps its code and Retrofit's
                                // status message for the caller.
                                ApiResult.HttpError(error.code(), error.message())
                            }
                        }
                        is IOException -> ApiResult.Offline
                        else -> ApiResult.Unknown(error)
                    }
                }
            )
    }

    override suspend fun submitCheckin(
        guardianId: Long,
        familyId: Long,
        printerId: Int,
        personIds: List<Long>
    ): ApiResult<CheckinSubmitOutcome> = withContext(Dispatchers.IO) {
        runCatching {
            // Arguments are passed by position, so their order must match the TotemCheckinDto
            // constructor.
            val request = TotemCheckinDto(
                guardianId,
                familyId,
                printerId,
                personIds
            )
            // An exception thrown here or while mapping the payload skips building the outcome and
            // goes to the failure branch below.
            val payload = api.submitCheckin(request)
            // successCount uses the success list size first, then a positive labelCount, then
            // people minus failures with a floor of 0. Example: 3 people, 1 failure, no success
            // list and labelCount 0 gives 2.
            val failures = payload.getFailedCheckins().map { failed ->
                CheckinFailure(
                    personId = failed.personId,
                    name = failed.name,
                    reason = failed.reason
                )
            }
            // Sem lista de sucessos: usa labelCount, senão estima pelas pessoas sem falha
            CheckinSubmitOutcome(
                successCount = payload.data?.successfulCheckins?.size
                    ?: payload.getLabelCount().takeIf { it > 0 }
                    ?: (personIds.size - failures.size).coerceAtLeast(0),
                failures = failures
            )
        }.fold(
            onSuccess = { outcome ->
                ApiResult.Ok(outcome)
            },
            onFailure = { error ->
                when (error) {
                    is HttpException -> ApiResult.HttpError(error.code(), error.message())
                    is IOException -> ApiResult.Offline
                    else -> ApiResult.Unknown(error)
                }
            }
        )
    }
}
