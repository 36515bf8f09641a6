package br.com.drarenex.totem.ui.flow

import br.com.drarenex.totem.domain.model.Responsavel
import java.util.concurrent.atomic.AtomicReference

/**
 * Guarda o snapshot do último lookup.
 * - Thread-safe para uso em UI.
 * - Campos simples, sem dependência do VM.
 */
class CheckinFlowState {

    data class Snapshot(
        val phone: String,
        val dob: String,
        val responsavel: Responsavel     // modelo do domínio
    )

    /**
     * Holds at most one snapshot, and set replaces it whole, so a reader never gets fields from
     * two different lookups.
     */
    private val ref = AtomicReference<Snapshot?>(null)

    fun set(snapshot: Snapshot) {
        ref.set(snapshot)
    }

    fun get(): Snapshot? = ref.get()

    fun reset() {
        ref.set(null)
    }
}
