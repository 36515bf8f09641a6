/*
 * Lookup result holding an optional guardian and a list of CriancaDto entries.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding accept a response that omits either key.
 */
@Serializable
data class TotemCheckinLookupDataDto(
    val guardian: GuardianDto? = null,
    val children: List<CriancaDto> = emptyList(),
)
