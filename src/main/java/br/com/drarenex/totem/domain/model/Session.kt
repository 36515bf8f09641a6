/*
 * Login token and user, plus optional printer, language and active template.
 */
package br.com.drarenex.totem.domain.model

data class Session(
    val token: String,
    val user: String,
    val oi: String?,
    val impressoraId: Int?,
    val idioma: String?,
    val templateAtivo: String?,
)
