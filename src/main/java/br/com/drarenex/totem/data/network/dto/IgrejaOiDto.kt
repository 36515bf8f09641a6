package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * DTO que representa o valor de igreja
 */
@Serializable
data class IgrejaOiDto(
    val value: String? = null
)
