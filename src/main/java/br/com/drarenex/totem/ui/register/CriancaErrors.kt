/*
 * Holds one optional message per registration field; a null entry means that field has no error.
 */
package br.com.drarenex.totem.ui.register

// ─── Errors ───────────────────────────────────────────────────────────────────

data class CriancaErrors(
    val nome: String? = null,
    val dob: String? = null,
    val sexo: String? = null,
    val cpf: String? = null,
    val cep: String? = null,
    val logradouro: String? = null,
) {
    /**
     * True only when all six fields are null, as in a default CriancaErrors().
     */
    val isEmpty get() = nome == null && dob == null && sexo == null &&
            cpf == null && cep == null && logradouro == null
}
