/*
 * Holds one public config bundle, or null when none, exposed read-only as a StateFlow so
 * collectors see each set and clear.
 */
package br.com.drarenex.totem.ui.flow

import br.com.drarenex.totem.domain.model.PublicConfigBundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PublicConfigCache {
    private val _bundle = MutableStateFlow<PublicConfigBundle?>(null)
    val bundle: StateFlow<PublicConfigBundle?> = _bundle.asStateFlow()

    fun set(value: PublicConfigBundle) { _bundle.value = value }
    /**
     * Collectors then receive null, the same value as before any set.
     */
    fun clear() { _bundle.value = null }
}
