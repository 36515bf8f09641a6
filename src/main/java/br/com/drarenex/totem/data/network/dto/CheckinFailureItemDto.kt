/*
 * One failed check-in entry; each field decodes as null when its JSON key is missing.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CheckinFailureItemDto(
    val personId: Long? = null,
    val name: String? = null,
    val reason: String? = null,
)
