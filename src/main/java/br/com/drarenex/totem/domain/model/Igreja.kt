/*
 * Immutable record with a required name; id, logoBase64, oi and token may each be null.
 */
package br.com.drarenex.totem.domain.model

data class Igreja(
    val id: Long?,
    val nome: String,
    val logoBase64: String?,
    val oi: String?,
    val token: String?,
)
