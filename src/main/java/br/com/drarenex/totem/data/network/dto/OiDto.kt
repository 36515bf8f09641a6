/*
 * Serializable wrapper around a single required string field named value.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class OiDto(val value: String)
