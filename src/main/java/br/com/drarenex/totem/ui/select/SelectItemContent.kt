/*
 * Draws one row of a lazy list of CriancaItem. invoke looks up the item at the given index, reads
 * the selected and enabled flags from the shared SelectUiState, and draws a CriancaCard. The
 * card's toggle callback is a remembered ToggleCriancaAction that forwards to
 * SelectViewModel.onToggle. Each group start must be paired with its end on every path.
 */
package br.com.drarenex.totem.ui.select

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4

class SelectItemContent(
    private val items: List<CriancaItem>,
    private val viewModel: SelectViewModel,
    private val uiStateDelegate: State<SelectUiState>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Compose change bits for the scope and index parameters
        var dirty = changed
        // When the caller supplies no bits for scope, the composer is asked instead: 4 means
        // changed and 2 unchanged. For example, changed 0 with an unchanged scope and a new index
        // gives dirty 2 or 32 = 34.
        if (changed and 0x6 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (dirty and 0x93 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The index must lie within items, or this throws.
        val item = items[index]
        composer.startReplaceGroup(438860852)
        sourceInformation(composer, "C*167@6846L39,163@6582L329:SelectScreen.kt#bvq416")
        val isSelected = uiStateDelegate.value.selectedIds.contains(item.crianca.id)
        // The card is disabled when the item carries a reason or a submission is running.
        val isEnabled = item.disabledReason == null && !uiStateDelegate.value.isSubmitting
        composer.startReplaceGroup(1538185613)
        sourceInformation(composer, "CC(remember):SelectScreen.kt#9igjgp")
        // The callback is rebuilt only on the first run or when the view model instance or the
        // item changes, so the card otherwise gets the same instance.
        val invalid = composer.changedInstance(viewModel) or composer.changed(item)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = ToggleCriancaAction(viewModel, item)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onToggle = remembered as Function0<Unit>
        composer.endReplaceGroup()
        // CriancaCard is called in its compiled shape, with the composer passed explicitly.
        @Suppress("UNCHECKED_CAST")
        val card = (@Composable { i: CriancaItem, s: Boolean, e: Boolean, c: () -> Unit -> CriancaCard(i, s, e, c) })
            as (CriancaItem, Boolean, Boolean, Function0<Unit>, Composer, Int) -> Unit
        card(item, isSelected, isEnabled, onToggle, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
