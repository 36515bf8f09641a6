package br.com.drarenex.totem.domain.model

/**
 * Tamanho físico da etiqueta impressa. Em mm fisicamente; renderizado em dots
 * a uma DPI informada (default = 300).
 */
data class LabelSpec(
    val widthMm: Int,
    val heightMm: Int,
    val dpi: Int = DEFAULT_DPI,
) {
    val widthPx: Int get() = mmToDots(widthMm, dpi)
    val heightPx: Int get() = mmToDots(heightMm, dpi)

    companion object {
        const val DEFAULT_DPI = 300
        val DEFAULT: LabelSpec = LabelSpec(widthMm = 62, heightMm = 90)

        // Truncates rather than rounds: 90 mm at 300 dpi is 1062.99, giving 1062 dots.
        fun mmToDots(mm: Int, dpi: Int = DEFAULT_DPI): Int =
            ((mm / 25.4f) * dpi).toInt()
    }
}
