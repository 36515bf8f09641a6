/*
 * Turns a burst of quick taps on the modified element into a hidden trigger, keeping the tap count
 * and last tap time in a remembered TapState so they survive recomposition.
 */
package br.com.drarenex.totem.ui.admin

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

// Conta toques seguidos (intervalo maximo de 2s entre eles) e chama onTrigger ao atingir requiredTaps.
@Composable
fun Modifier.adminGesture(requiredTaps: Int = 5, onTrigger: () -> Unit): Modifier {
    val state = remember { TapState() }
    return pointerInput(Unit) {
        detectTapGestures(
            onTap = {
                val now = System.currentTimeMillis()
                if (now - state.lastTapAt > 2_000) state.taps = 1 else state.taps += 1
                state.lastTapAt = now
                if (state.taps >= requiredTaps) {
                    // Resetting to zero before calling onTrigger starts a fresh count, so with
                    // five required taps, taps six to ten fire it again.
                    state.taps = 0
                    onTrigger()
                }
            }
        )
    }
}
