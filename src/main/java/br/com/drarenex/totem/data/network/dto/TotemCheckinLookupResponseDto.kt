package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Envelope da busca por telefone + data de nascimento; data ausente decodifica como null.
 */
@Serializable
data class TotemCheckinLookupResponseDto(
    val data: TotemCheckinLookupDataDto? = null,
)
