/*
 * Check-in request body naming the guardian, family, printer and selected persons.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any is missing.
 */
@Serializable
data class TotemCheckinDto(
    val guardianId: Long,
    val familyId: Long,
    val printerId: Int,
    val personIds: List<Long>,
)
