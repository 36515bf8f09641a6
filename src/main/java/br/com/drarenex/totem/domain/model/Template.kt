/*
 * Template sized in millimetres, holding the elements placed on it.
 */
package br.com.drarenex.totem.domain.model

data class Template(
    val id: String,
    val nome: String,
    val widthMm: Int,
    val heightMm: Int,
    val elements: List<TemplateElement>,
)
