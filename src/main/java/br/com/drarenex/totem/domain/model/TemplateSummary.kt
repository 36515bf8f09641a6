package br.com.drarenex.totem.domain.model

/** Template resumido. */
data class TemplateSummary(
    val id: String,
    val nome: String,
    val widthMm: Int? = null,
    val heightMm: Int? = null,
    val type: String? = null,
)
