/*
 * Pairs the habilitoUsoImagem string with a nested TermoConsentimentoDto for kotlinx
 * serialization.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConsentDto(
    val habilitoUsoImagem: String,
    val termoConsentimento: TermoConsentimentoDto
)
