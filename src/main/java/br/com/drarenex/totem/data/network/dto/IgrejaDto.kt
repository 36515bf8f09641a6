/*
 * Maps one igreja record for kotlinx.serialization; every field is nullable and defaults to null,
 * so absent keys deserialize as null.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class IgrejaDto(
    val id: Long? = null,
    val igreja: String? = null,
    val logo: String? = null,
    val token: String? = null,
    val oi: IgrejaOiDto? = null,
    val url: String? = null,
    val status: String? = null,
    val cidade: String? = null,
    val estado: String? = null
)
