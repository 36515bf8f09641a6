/*
 * Serializable pair of user and password; both fields are required when decoding.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginDto(
    val user: String,
    val password: String
)
