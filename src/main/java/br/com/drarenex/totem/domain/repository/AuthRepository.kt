/*
 * Declares the sign-in contract: login returns an ApiResult, while church selection and logout are
 * suspend calls with no result value.
 */
package br.com.drarenex.totem.domain.repository

import br.com.drarenex.totem.domain.model.Igreja
import br.com.drarenex.totem.domain.model.LoginResult
import br.com.drarenex.totem.domain.result.ApiResult

interface AuthRepository {
    suspend fun login(user: String, password: String): ApiResult<LoginResult>

    suspend fun selectIgreja(igreja: Igreja)

    suspend fun logout()
}
