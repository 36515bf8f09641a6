/*
 * Immutable record for a church; only logoUrl and token may be null.
 */
package br.com.drarenex.totem.domain.model

data class Church(
    val id: Long,
    val oi: String,
    val nome: String,
    val logoUrl: String?,
    val token: String?
)
