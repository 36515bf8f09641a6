/*
 * Turns the public configuration read from the network into the domain PublicConfig, a one-way
 * copy with no validation or transformation in between.
 */
package br.com.drarenex.totem.data.network.dto

import br.com.drarenex.totem.domain.model.PublicConfig
import kotlinx.serialization.Serializable

/**
 * Configuração pública: flags e limites globais. Campos ausentes da resposta caem no default
 * (`null`/`false`, exceto `permiteReCheckin`, que é `true`).
 */
@Serializable
data class PublicConfigDto(
    val codigoPais: String? = null,
    val idioma: String? = null,
    val idadeMinimaKids: Int? = null,
    val idadeMaximaKids: Int? = null,
    val cpfObrigatorioCadastroKids: Boolean = false,
    val enderecoKidsObrigatorio: Boolean = false,
    val fotoObrigatoriaCheckin: Boolean = false,
    val permiteReCheckin: Boolean = true,
    val aprovacaoCheckin: Boolean = false,
    val v2MyKids: Boolean = false,
) {
    /**
     * Copies all ten fields unchanged, so nothing is checked or clamped here: age limits, country
     * code and language stay null when absent, and defaults filled in during deserialization, such
     * as permiteReCheckin becoming true, reach the domain model as is.
     */
    fun toDomain() = PublicConfig(
        codigoPais = codigoPais,
        idioma = idioma,
        idadeMinimaKids = idadeMinimaKids,
        idadeMaximaKids = idadeMaximaKids,
        cpfObrigatorioCadastroKids = cpfObrigatorioCadastroKids,
        enderecoKidsObrigatorio = enderecoKidsObrigatorio,
        fotoObrigatoriaCheckin = fotoObrigatoriaCheckin,
        permiteReCheckin = permiteReCheckin,
        aprovacaoCheckin = aprovacaoCheckin,
        v2MyKids = v2MyKids,
    )
}
