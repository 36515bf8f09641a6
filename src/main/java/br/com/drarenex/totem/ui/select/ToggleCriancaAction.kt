/*
 * No-argument callback that asks the view model to toggle the held item's crianca id.
 */
package br.com.drarenex.totem.ui.select

import kotlin.jvm.functions.Function0

internal class ToggleCriancaAction(
    private val viewModel: SelectViewModel,
    private val item: CriancaItem,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onToggle(item.crianca.id)
    }
}
