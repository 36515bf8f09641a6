/*
 * Holds one child's registration form; every field defaults to null or empty text, so
 * CriancaForm() is a blank form.
 */
package br.com.drarenex.totem.ui.register

/**
 * The generated equals compares fotoBytes by array reference, not by content.
 */
data class CriancaForm(
    val fotoId: String? = null,
    val fotoBytes: ByteArray? = null,
    val nome: String = "",
    val dobDigits: String = "",
    val sexo: Sexo? = null,
    val cpf: String = "",
    val restricoesAlimentares: String = "",
    val necessidadesEspeciais: String = "",
    val alergias: String = "",
    val observacao: String = "",
    val cep: String = "",
    val logradouro: String = "",
    val numero: String = "",
)
