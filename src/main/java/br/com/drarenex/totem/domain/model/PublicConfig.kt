/*
 * Public church settings where country, language and kids age limits may be null, while each
 * registration and check-in rule is a non-null flag.
 */
package br.com.drarenex.totem.domain.model

data class PublicConfig(
    val codigoPais: String?,
    val idioma: String?,
    val idadeMinimaKids: Int?,
    val idadeMaximaKids: Int?,
    val cpfObrigatorioCadastroKids: Boolean,
    val enderecoKidsObrigatorio: Boolean,
    val fotoObrigatoriaCheckin: Boolean,
    val permiteReCheckin: Boolean,
    val aprovacaoCheckin: Boolean,
    val v2MyKids: Boolean,
)
