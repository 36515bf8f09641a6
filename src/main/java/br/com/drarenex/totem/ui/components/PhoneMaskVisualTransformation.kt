/*
 * Formats phone digits for display by country: filter keeps only digits up to the country limit,
 * chooses a pattern of '#' slots and separators, and maskDigits fills it and maps cursor
 * positions, while the edited text stays raw digits.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import br.com.drarenex.totem.ui.register.Pais

/** mascara de exibicao do telefone conforme o pais (so apresentacao). */
class PhoneMaskVisualTransformation(private val pais: Pais) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text.filter { it.isDigit() }.take(pais.maxPhoneDigits)
        val pattern = patternFor(pais, raw.length)
        return maskDigits(raw, pattern)
    }

    /**
     * AR and BR switch to the eleven-slot pattern once more than ten digits are typed; unlisted
     * codes get groups of three.
     */
    private fun patternFor(pais: Pais, len: Int): String = when (pais.code) {
        "AR", "BR" -> if (len <= 10) "(##) ####-####" else "(##) #####-####"
        "US", "CO", "MX" -> "(###) ###-####"
        else -> {
            val sb = StringBuilder()
            val max = pais.maxPhoneDigits
            for (i in 0 until max) {
                // A space goes before each group of three unless fewer than two digits would
                // follow; a limit of 8 gives '### ### ##', a limit of 7 gives '### ####'.
                if (i > 0 && i % 3 == 0 && (max - i) >= 2) sb.append(' ')
                sb.append('#')
            }
            sb.toString()
        }
    }
}

/**
 * Shows [raw]'s digits in the '#' slots of [pattern] (shared by the phone and date masks).
 */
internal fun maskDigits(raw: String, pattern: String): TransformedText {
    val out = StringBuilder()
    var di = 0
    for (c in pattern) {
        // Stopping at the first slot with no digit left drops trailing separators, so '123' in
        // '(##) ####-####' shows '(12) 3'.
        if (di >= raw.length) break
        if (c == '#') { out.append(raw[di]); di++ } else out.append(c)
    }
    val transformed = out.toString()
    val offsetMapping = object : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int {
            if (offset <= 0) return 0
            var seen = 0
            // Returns the position just after the offset-th filled slot; in '(12) 3', raw offset 3
            // maps to 6.
            for (i in transformed.indices) {
                if (pattern[i] == '#') {
                    seen++
                    if (seen == offset) return i + 1
                }
            }
            return transformed.length
        }

        override fun transformedToOriginal(offset: Int): Int {
            val o = offset.coerceIn(0, transformed.length)
            // Counting slots before the position inverts the mapping; position 4 in '(12) 3' gives
            // 2.
            return pattern.take(o).count { it == '#' }
        }
    }
    return TransformedText(AnnotatedString(transformed), offsetMapping)
}
