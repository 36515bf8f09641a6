/*
 * Declares the check-in contract: a guardian lookup by phone and birth date whose Ok value is
 * nullable, and a submission of chosen person ids with a printer id.
 */
package br.com.drarenex.totem.domain.repository

import br.com.drarenex.totem.domain.model.CheckinSubmitOutcome
import br.com.drarenex.totem.domain.model.Responsavel
import br.com.drarenex.totem.domain.result.ApiResult

interface CheckinRepository {
    suspend fun findByPhoneDob(phone: String, dob: String): ApiResult<Responsavel?>

    suspend fun submitCheckin(
        guardianId: Long,
        familyId: Long,
        printerId: Int,
        personIds: List<Long>
    ): ApiResult<CheckinSubmitOutcome>
}
