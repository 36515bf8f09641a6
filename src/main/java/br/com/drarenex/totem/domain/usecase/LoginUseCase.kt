/*
 * Delegates login to AuthRepository, trimming surrounding whitespace from the user name while
 * passing the password unchanged.
 */
package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.domain.model.LoginResult
import br.com.drarenex.totem.domain.repository.AuthRepository
import br.com.drarenex.totem.domain.result.ApiResult

class LoginUseCase(private val repo: AuthRepository) {
    suspend operator fun invoke(user: String, password: String): ApiResult<LoginResult> =
        repo.login(user.trim(), password)
}
