package br.com.drarenex.totem.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** mascara de exibicao da data DD/MM/AAAA sobre ate 8 digitos (so apresentacao). */
class DateMaskVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText =
        // Non-digits are dropped and digits past the eighth ignored.
        maskDigits(text.text.filter { it.isDigit() }.take(8), "##/##/####")
}
