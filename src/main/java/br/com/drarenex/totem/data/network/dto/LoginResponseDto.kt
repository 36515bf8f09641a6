/*
 * Parses a login reply whose token and user may arrive under alternative field names.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseDto(
    val token: String? = null,
    val accessToken: String? = null,
    val user: String? = null,
    val login: String? = null,
    val nome: String? = null,
    val name: String? = null,
    val igrejas: List<IgrejaDto> = emptyList(),
) {
    val effectiveToken: String? get() = token ?: accessToken
    /**
     * Takes the first non-null in order user, login, name, nome.
     */
    val effectiveUser: String? get() = user ?: login ?: name ?: nome
}
