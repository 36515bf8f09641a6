/*
 * Records one failed check-in; person id, name and reason may each be null.
 */
package br.com.drarenex.totem.domain.model

data class CheckinFailure(
    val personId: Long?,
    val name: String?,
    val reason: String?
)
