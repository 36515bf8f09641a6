/*
 * Carries one guardian's identity, photo reference, family and phone number as serialized data.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * All fields default to null, so input with missing keys still decodes.
 */
@Serializable
data class GuardianDto(
    val id: Long? = null,
    val name: String? = null,
    val photoId: String? = null,
    val guardian: Boolean? = null,
    val familyId: Long? = null,
    val familyName: String? = null,
    val telefone: String? = null,
)
