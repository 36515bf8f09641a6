/*
 * Immutable record keyed by id; id, nome and checkinAtivo are required, and every other field may
 * be null.
 */
package br.com.drarenex.totem.domain.model

data class Crianca(
    val id: Long,
    val nome: String,
    val dataNascimento: String?,
    val sexo: String?,
    val sala: String?,
    val alergias: String?,
    val observacao: String?,
    val checkinAtivo: Boolean
)
