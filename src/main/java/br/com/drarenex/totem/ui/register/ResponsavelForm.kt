/*
 * Holds the Responsavel form's entered values as immutable data, with ddi derived from pais.
 */
package br.com.drarenex.totem.ui.register

data class ResponsavelForm(
    val fotoId: String? = null,
    val fotoBytes: ByteArray? = null,
    val nome: String = "",
    val dobDigits: String = "",
    val sexo: Sexo? = null,
    val pais: Pais = Pais.BR,
    val telefone: String = "",
    val email: String = "",
    val cep: String = "",
    val logradouro: String = "",
    val numero: String = "") {
    /**
     * Read from pais each time, so it always matches the selected country.
     */
    val ddi: String get() = pais.ddi
}
