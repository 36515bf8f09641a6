package br.com.drarenex.totem.ui.register

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max

internal class CropGestureHandler(
    private val bw: Float,
    private val bh: Float,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val pointerInputScope = this
        pointerInputScope.detectTransformGestures { _, pan, zoom, _ ->
            val size = pointerInputScope.size.width.toFloat()
            // baseFit is the cover scale: the larger ratio makes the shorter side fill the square,
            // e.g. 1000x500 into 500 gives 1.0.
            val baseFit = max(size / bw, size / bh)
            // Zoom stays between the cover fit and six times it; below 1 the viewport edges would
            // show.
            scale.value = (scale.value * zoom).coerceIn(1f, 6f)
            // Pan is limited so the scaled image keeps covering the square viewport.
            val maxPanX = ((bw * baseFit * scale.value - size) / 2f).coerceAtLeast(0f)
            val maxPanY = ((bh * baseFit * scale.value - size) / 2f).coerceAtLeast(0f)
            // Limits use the new scale, so zooming out also pulls an earlier offset back inside
            // range.
            val nx = (offset.value.x + pan.x).coerceIn(-maxPanX, maxPanX)
            val ny = (offset.value.y + pan.y).coerceIn(-maxPanY, maxPanY)
            offset.value = Offset(nx, ny)
        }
    }
}
