package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.data.network.dto.UnifiedCheckinDto
import br.com.drarenex.totem.domain.model.CheckinSubmitOutcome
import br.com.drarenex.totem.domain.repository.RegistrationRepository
import br.com.drarenex.totem.domain.result.ApiResult

/** Cadastra responsável + crianças e faz o check-in numa só chamada (check-in unificado). */
class RegisterUnifiedCheckinUseCase(private val repo: RegistrationRepository) {
    suspend operator fun invoke(body: UnifiedCheckinDto): ApiResult<CheckinSubmitOutcome> =
        repo.submit(body)
}
