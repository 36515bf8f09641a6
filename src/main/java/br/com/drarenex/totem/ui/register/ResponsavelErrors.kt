package br.com.drarenex.totem.ui.register

/** Erros de validação por campo. Cada campo é independente para que validação
 * parcial possa limpar uma mensagem específica sem mexer nas outras. */
data class ResponsavelErrors(
    val nome: String? = null,
    val dob: String? = null,
    val sexo: String? = null,
    val telefone: String? = null,
    val email: String? = null) {
    /**
     * True only when no field has a message.
     */
    val isEmpty: Boolean get() = nome == null && dob == null && sexo == null && telefone == null && email == null
}
