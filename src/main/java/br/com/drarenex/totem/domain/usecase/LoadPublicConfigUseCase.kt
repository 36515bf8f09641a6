package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.domain.model.PublicConfigBundle
import br.com.drarenex.totem.domain.repository.RegistrationRepository
import br.com.drarenex.totem.domain.result.ApiResult
import br.com.drarenex.totem.ui.flow.PublicConfigCache

// Carrega config publica + term; reaproveita o cache em memoria quando ja carregado
// para o mesmo oi e guarda nele o resultado Ok.
class LoadPublicConfigUseCase(
    private val repo: RegistrationRepository,
    private val cache: PublicConfigCache,
) {
    /**
     * A cached bundle is reused when its church.oi matches, whatever impressoraId is passed. Only
     * Ok results are cached, so a failure is retried on the next call.
     */
    suspend operator fun invoke(oi: String, impressoraId: Int, forceRefresh: Boolean = false): ApiResult<PublicConfigBundle> {
        val current = cache.bundle.value
        if (!forceRefresh && current != null && current.church.oi == oi) {
            return ApiResult.Ok(current)
        }
        return repo.loadConfigWithTerm(oi, impressoraId).also { r ->
            if (r is ApiResult.Ok) cache.set(r.value)
        }
    }
}
