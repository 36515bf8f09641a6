/*
 * Models the totem check-in reply, whose fields may all be absent, and exposes null-free lists and
 * a label count, where an empty success list counts as zero.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TotemCheckinResponseDto(
    val success: Boolean? = null,
    val code: String? = null,
    val message: String? = null,
    val data: TotemCheckinResponseDataDto? = null,
    val etiquetas: List<EtiquetaDto>? = null,
    val expectedLabels: Int? = null,
) {
    /**
     * Both getters turn a missing data block or list into an empty list.
     */
    fun getSuccessfulCheckins(): List<CheckinSuccessItemDto> = data?.successfulCheckins.orEmpty()

    fun getFailedCheckins(): List<CheckinFailureItemDto> = data?.failedCheckins.orEmpty()

    // Prefers the successful check-ins, then the expected count, then the label list.
    fun getLabelCount(): Int =
        data?.successfulCheckins?.size
            ?: expectedLabels
            ?: etiquetas?.size
            ?: 0
}
