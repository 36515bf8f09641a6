/*
 * Renders an icon button that passes each click straight to the given onBack callback and holds no
 * state.
 */
package br.com.drarenex.totem.ui.printerconfig

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class PrinterConfigBackButton(private val onBack: () -> Unit) {
    @Composable
    fun Content() {
        IconButton(
            onClick = onBack,
            content = ComposableSingletons.backIcon,
        )
    }
}
