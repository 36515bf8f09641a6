package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Pessoa devolvida pelo check-in unificado. Só a quantidade é usada, então os campos do item são
 * ignorados na leitura.
 */
@Serializable
class UnifiedCheckinPersonResponseDto
