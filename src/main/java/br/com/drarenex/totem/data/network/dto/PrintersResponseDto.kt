/*
 * Response envelope for a printer list; success, code and message may be absent, and a missing
 * data key yields an empty list.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrintersResponseDto(
    val success: Boolean? = null,
    val code: String? = null,
    val message: String? = null,
    val data: List<PrinterDto> = emptyList(),
)
