/*
 * Forwards the call straight to AuthRepository.logout and returns its result unchanged.
 */
package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.domain.repository.AuthRepository

/** Encerra a sessão. */
class LogoutUseCase(private val repo: AuthRepository) {
    suspend operator fun invoke() = repo.logout()
}
