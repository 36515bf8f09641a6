/*
 * Holds a serializable template summary and converts it to the domain model, filling a missing
 * name from the file.
 */
package br.com.drarenex.totem.data.network.dto

import br.com.drarenex.totem.domain.model.TemplateSummary
import kotlinx.serialization.Serializable

@Serializable
data class TemplateSummaryDto(
    val file: String,
    val description: String? = null,
    val dimension: TemplateDimensionDto? = null,
    val type: String? = null,
) {
    /**
     * The file becomes the id, and also the name when description is null: file "x" with no
     * description gives nome "x". Sizes stay null without a dimension.
     */
    fun toDomain(): TemplateSummary = TemplateSummary(
        id = file,
        nome = description ?: file,
        widthMm = dimension?.width,
        heightMm = dimension?.height,
        type = type,
    )
}
