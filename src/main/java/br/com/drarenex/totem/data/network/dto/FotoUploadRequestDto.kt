/*
 * Serializable request body that holds a bytes string and a name.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FotoUploadRequestDto(
    val bytes: String,
    val name: String,
)
