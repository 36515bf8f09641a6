/*
 * One successful check-in entry with an integer codigoEtiqueta; missing JSON keys decode as null.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CheckinSuccessItemDto(
    val personId: Long? = null,
    val name: String? = null,
    val codigoEtiqueta: Int? = null,
)
