package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Envelope da lista de templates; data ausente decodifica como null.
 */
@Serializable
data class TotemTemplatesResponseDto(
    val data: TotemTemplatesDataDto? = null,
)
