package br.com.drarenex.totem.domain.model

/** Responsável com suas crianças. */
data class Responsavel(
    val id: Long?,
    val familyId: Long?,
    val nome: String,
    val telefone: String?,
    val fotoId: String?,
    val criancas: List<Crianca>,
)
