package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/** Envelope de valor no formato { "value": "0.0" }. */
@Serializable
data class OiValueDto(
    val value: String,
)
