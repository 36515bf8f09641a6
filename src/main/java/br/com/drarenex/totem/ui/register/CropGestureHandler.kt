/*
 * Turns pinch and drag gestures on the square crop area into zoom and offset values in shared
 * Compose state, which the preview image draws from and cropSquare later reads. Zoom stays between
 * 1x and 6x, and each pan is clamped against the new zoom, so zooming out also pulls an old offset
 * back inside the limits.
 */
package br.com.drarenex.totem.ui.register

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max

internal class CropGestureHandler(
    private val frameWidth: Float,
    private val frameHeight: Float,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val side = size.width.toFloat()
            // Cover fit of the frame in the square: for a 640x480 frame and a 280 px side,
            // max(0.4375, 0.583) gives 0.583, so at zoom 1 maxPanX is (373 - 280) / 2 ≈ 46 px and
            // maxPanY is 0.
            val baseFit = max(side / frameWidth, side / frameHeight)
            scale.value = (scale.value * zoom).coerceIn(1f, 6f)
            // Pan is limited so the scaled image keeps covering the square viewport.
            val maxPanX = ((frameWidth * baseFit * scale.value - side) / 2f).coerceAtLeast(0f)
            val maxPanY = ((frameHeight * baseFit * scale.value - side) / 2f).coerceAtLeast(0f)
            val nx = (offset.value.x + pan.x).coerceIn(-maxPanX, maxPanX)
            val ny = (offset.value.y + pan.y).coerceIn(-maxPanY, maxPanY)
            offset.value = Offset(nx, ny)
        }
    }
}
