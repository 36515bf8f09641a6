/*
 * Holds a consent term for kotlinx.serialization: absent optional keys decode to null or false,
 * while a missing id, oi, termo or habilitoUsoImagem fails decoding.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TermoConsentimentoDto(
    val id: Long,
    val oi: OiValueDto,
    val descricao: String? = null,
    val instrucoes: String? = null,
    val termo: String,
    val tipo: String? = null,
    val habilitoUsoImagem: String,
    val usoImagemObrigatorio: Boolean = false,
)
