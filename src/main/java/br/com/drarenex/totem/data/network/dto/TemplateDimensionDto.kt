/*
 * Serializable width and height pair, where either value may be absent and then stays null.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TemplateDimensionDto(
    val width: Int? = null,
    val height: Int? = null,
)
