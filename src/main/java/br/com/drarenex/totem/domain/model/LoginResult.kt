/*
 * Bundles one Session with a list of Igreja values into a single result.
 */
package br.com.drarenex.totem.domain.model

data class LoginResult(
    val session: Session,
    val igrejas: List<Igreja>,
)
