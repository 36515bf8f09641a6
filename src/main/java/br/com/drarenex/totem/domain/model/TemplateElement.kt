package br.com.drarenex.totem.domain.model

/**
 * Um elemento posicionado num layout de etiqueta (coordenadas em milímetros).
 */
sealed interface TemplateElement {
    /**
     * Every subtype overrides both coordinates, so placement code can read position without
     * checking the concrete type. Units are millimetres, unlike font sizes in sp.
     */
    val xMm: Float
    val yMm: Float

    /** Texto fixo. */
    data class StaticText(
        override val xMm: Float,
        override val yMm: Float,
        val text: String,
        val fontSizeSp: Int = 16,
        val bold: Boolean = false,
        val align: Align = Align.LEFT,
    ) : TemplateElement

    /** Texto dinâmico identificado por `varKey`. */
    data class TextEl(
        override val xMm: Float,
        override val yMm: Float,
        val varKey: String,
        val fontSizeSp: Int = 20,
        val bold: Boolean = false,
        val align: Align = Align.LEFT,
    ) : TemplateElement

    /** QR Code cujo conteúdo é identificado por `varKey`. */
    data class QrEl(
        override val xMm: Float,
        override val yMm: Float,
        val varKey: String,
        val sizeMm: Float = 25f,
    ) : TemplateElement

    /**
     * Only the text elements take an alignment, defaulting to LEFT; QrEl has none.
     */
    enum class Align { LEFT, CENTER, RIGHT }
}
