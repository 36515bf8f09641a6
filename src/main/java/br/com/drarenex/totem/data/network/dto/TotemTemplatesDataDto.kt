/*
 * Wraps the template summaries list, which defaults to empty when absent.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TotemTemplatesDataDto(
    val templates: List<TemplateSummaryDto> = emptyList(),
)
