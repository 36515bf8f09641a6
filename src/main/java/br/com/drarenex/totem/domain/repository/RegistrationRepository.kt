/*
 * Declares the registration contract: loading a PublicConfigBundle from an oi value and printer
 * id, uploading a base64 photo, and submitting a UnifiedCheckinDto, each returning an ApiResult.
 */
package br.com.drarenex.totem.domain.repository

import br.com.drarenex.totem.data.network.dto.UnifiedCheckinDto
import br.com.drarenex.totem.domain.model.CheckinSubmitOutcome
import br.com.drarenex.totem.domain.model.PublicConfigBundle
import br.com.drarenex.totem.domain.result.ApiResult

interface RegistrationRepository {

    suspend fun loadConfigWithTerm(oi: String, impressoraId: Int): ApiResult<PublicConfigBundle>

    /** Envia a foto em base64 e retorna o valor devolvido pelo servidor. */
    suspend fun uploadFoto(
        bytesBase64: String,
        name: String
    ): ApiResult<String>

    suspend fun submit(body: UnifiedCheckinDto): ApiResult<CheckinSubmitOutcome>
}
