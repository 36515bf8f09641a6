/*
 * Serializable check-in payload that combines one responsible person, their children, consent data
 * and a printer id.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * grupoId defaults to null, so input that omits it still decodes.
 */
@Serializable
data class UnifiedCheckinDto(
    val oi: String,
    val origem: String,
    val impressoraId: Int,
    val grupoId: Long? = null,
    val responsavel: UnifiedCheckinPersonDto,
    val criancas: List<UnifiedCheckinPersonDto>,
    val consentimento: ConsentDto,
)
