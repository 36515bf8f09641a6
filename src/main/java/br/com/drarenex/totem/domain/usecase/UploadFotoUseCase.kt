package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.domain.repository.RegistrationRepository
import br.com.drarenex.totem.domain.result.ApiResult

/** Envia a foto em base64 com o nome do arquivo; Ok traz o id devolvido pelo servidor. */
class UploadFotoUseCase(private val repo: RegistrationRepository) {
    suspend operator fun invoke(bytesBase64: String, name: String): ApiResult<String> =
        repo.uploadFoto(bytesBase64, name)
}
