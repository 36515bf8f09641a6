package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a key missing from the JSON decodes to null instead of failing.
 * Paired keys (nome/name, dataNascimento/birthDate) are merged by the effective getters, which
 * have no backing fields and so are not serialized.
 */
@Serializable
data class CriancaDto(
    val id: Long? = null,
    val pessoaId: Long? = null,
    val nome: String? = null,
    val name: String? = null,
    val dataNascimento: String? = null,
    val birthDate: String? = null,
    val sexo: String? = null,
    val sala: String? = null,
    val grupo: String? = null,
    val alergias: String? = null,
    val observacao: String? = null,
    val checkinAtivo: Boolean? = null
) {
    /** Normalised ID: id, or pessoaId when id is absent. */
    val effectiveId: Long? get() = id ?: pessoaId

    /** Normalised name: nome, then name, then empty. */
    val effectiveNome: String get() = nome ?: name ?: ""

    /** Normalised birth date: dataNascimento, or birthDate when absent. */
    val effectiveDataNascimento: String? get() = dataNascimento ?: birthDate
}
