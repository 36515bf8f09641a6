package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Either list may be absent and then stays null.
 */
@Serializable
data class TotemCheckinResponseDataDto(
    val successfulCheckins: List<CheckinSuccessItemDto>? = null,
    val failedCheckins: List<CheckinFailureItemDto>? = null,
)
