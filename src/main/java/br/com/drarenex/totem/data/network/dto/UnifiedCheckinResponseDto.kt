/*
 * Serializable DTO for a unified check-in reply, whose helpers turn missing nested lists into
 * empty ones and choose a printable label count.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UnifiedCheckinResponseDto(
    val success: Boolean? = null,
    val code: String? = null,
    val message: String? = null,
    val data: UnifiedCheckinResponseDataDto? = null,
    val criancas: List<UnifiedCheckinPersonResponseDto>? = null,
    val expectedLabels: Int? = null,
) {
    fun getSuccessfulCheckins(): List<CheckinSuccessItemDto> {
        return data?.successfulCheckins.orEmpty()
    }

    fun getFailedCheckins(): List<CheckinFailureItemDto> {
        return data?.failedCheckins.orEmpty()
    }

    fun getLabelCount(): Int {
        // Uses the first source present: successful check-in count, then expectedLabels, then
        // criancas size, else 0; an empty but present success list gives 0, and null data with
        // expectedLabels 3 gives 3.
        return data?.successfulCheckins?.size ?: expectedLabels ?: criancas?.size ?: 0
    }
}
