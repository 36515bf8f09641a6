package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Pessoa (responsável ou criança) do check-in unificado. nome, dataNascimento e sexo são
 * obrigatórios; os demais campos, nulos, são omitidos do JSON.
 */
@Serializable
data class UnifiedCheckinPersonDto(
    val nome: String,
    val dataNascimento: String,
    val sexo: String,
    val ddi: String? = null,
    val telefone: String? = null,
    val email: String? = null,
    val cpf: String? = null,
    val alergias: String? = null,
    val observacao: String? = null,
    val necessidadesEspeciais: String? = null,
    val endereco: EnderecoDto? = null,
    val fotoId: String? = null,
)
