/*
 * Serializable holder for an optional motivo and codigoEtiqueta, where keys missing from the input
 * decode as null.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SequenciaDto(
    val motivo: String? = null,
    val codigoEtiqueta: Int? = null,
)
