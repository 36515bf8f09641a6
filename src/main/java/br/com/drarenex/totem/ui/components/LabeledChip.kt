/*
 * Shows a read-only caption-and-value pair: a small grey caption above a transparent, rounded,
 * bordered box that holds the value in a medium-weight body style. It keeps no state, so each
 * recomposition draws exactly the label and value it is given.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Rótulo com um valor somente leitura numa caixa arredondada. Sem valor (null) mostra "—".
 */
@Composable
fun LabeledChip(label: String, value: String?, modifier: Modifier = Modifier) {
    // The caller's modifier is extended with fillMaxWidth, so the chip always spans the width its
    // parent allows. The 4dp spacing separates the caption from the box.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = LabelColor)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, BorderColor),
        ) {
            Text(
                text = value ?: "—",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = ValueColor,
            )
        }
    }
}

/**
 * These colors are private to this file. LabeledDropdown declares the same three values, so a
 * change here must be repeated there for the chip and the dropdown to keep matching.
 */
private val BorderColor = Color(0xFFE4E4E4)
private val LabelColor = Color(0xFF686B79)
private val ValueColor = Color(0xFF151515)
