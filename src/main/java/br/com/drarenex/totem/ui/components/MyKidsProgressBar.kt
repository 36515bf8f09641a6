/*
 * Draws a 24 dp tall, fully rounded track across the available width, with an inner bar of the
 * same shape filling a fraction of it.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun MyKidsProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // Clamping keeps the width fraction between 0 and 1, so 1.3 draws a full bar and -0.2 an empty
    // one.
    val clamped = progress.coerceIn(0f, 1f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(24.dp)
            .clip(RoundedCornerShape(64.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
    ) {
        // The inner bar is clipped to the same 64 dp corner radius, so its ends stay rounded at
        // any fill.
        Box(
            modifier = Modifier
                .fillMaxWidth(clamped)
                .fillMaxHeight()
                .clip(RoundedCornerShape(64.dp))
                .background(MaterialTheme.colorScheme.tertiary),
        )
    }
}
