package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.domain.model.CheckinSubmitOutcome
import br.com.drarenex.totem.domain.repository.CheckinRepository
import br.com.drarenex.totem.domain.result.ApiResult

/** Envia o check-in das crianças selecionadas para a impressora configurada. */
class SubmitCheckinUseCase(private val repo: CheckinRepository) {
    /**
     * Returns the repository result unchanged; per-person failures come inside Ok.
     */
    suspend operator fun invoke(
        guardianId: Long,
        familyId: Long,
        printerId: Int,
        personIds: List<Long>,
    ): ApiResult<CheckinSubmitOutcome> = repo.submitCheckin(guardianId, familyId, printerId, personIds)
}
