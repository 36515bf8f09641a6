/*
 * Looks up a Responsavel through the check-in repository by phone and date of birth.
 */
package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.domain.model.Responsavel
import br.com.drarenex.totem.domain.repository.CheckinRepository
import br.com.drarenex.totem.domain.result.ApiResult

// Busca o responsavel pelo par telefone+data-nasc.
class FindResponsavelUseCase(private val repo: CheckinRepository) {
    /**
     * Both inputs are trimmed of surrounding whitespace before delegating, and the repository's
     * ApiResult is returned unchanged.
     */
    suspend operator fun invoke(phone: String, dob: String): ApiResult<Responsavel?> =
        repo.findByPhoneDob(phone.trim(), dob.trim())
}
