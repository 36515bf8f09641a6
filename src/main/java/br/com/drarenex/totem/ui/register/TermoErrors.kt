/*
 * Per-field Termo errors; isEmpty holds only when both messages are null.
 */
package br.com.drarenex.totem.ui.register

data class TermoErrors(
    val termoAceito: String? = null,
    val usoImagem: String? = null
) {
    val isEmpty: Boolean get() = termoAceito == null && usoImagem == null
}
