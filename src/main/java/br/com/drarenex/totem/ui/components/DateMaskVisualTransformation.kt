package br.com.drarenex.totem.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** mascara de exibicao da data DD/MM/AAAA sobre ate 8 digitos (so apresentacao). */
class DateMaskVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Non-digits are dropped and digits past the eighth ignored.
        val raw = text.text.filter { it.isDigit() }.take(8)
        val out = StringBuilder()
        var di = 0
        for (c in PATTERN) {
            // Stops at the first unfilled slot, so "0101" shows as "01/01" with no trailing slash.
            if (di >= raw.length) break
            if (c == '#') { out.append(raw[di]); di++ } else out.append(c)
        }
        val transformed = out.toString()
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Offset n lands just after the nth digit; past the digits it goes to the end.
                if (offset <= 0) return 0
                var seen = 0
                for (i in transformed.indices) {
                    if (PATTERN[i] == '#') {
                        seen++
                        if (seen == offset) return i + 1
                    }
                }
                return transformed.length
            }

            override fun transformedToOriginal(offset: Int): Int {
                val o = offset.coerceIn(0, transformed.length)
                return PATTERN.take(o).count { it == '#' }
            }
        }
        return TransformedText(AnnotatedString(transformed), offsetMapping)
    }

    private companion object {
        const val PATTERN = "##/##/####"
    }
}
