package br.com.drarenex.totem.ui.flow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holder de progresso de impressão, observável via StateFlow.
 */
class PrintProgressHolder {

    private val _state = MutableStateFlow(PrintProgressState())
    val state: StateFlow<PrintProgressState> = _state.asStateFlow()

    /** Zera tudo e define o total esperado */
    fun setExpected(count: Int) {
        // Replaces the whole state, so counts and lastError from an earlier batch are dropped.
        _state.value = PrintProgressState(expected = count)
    }

    /** Conta 1 impressão bem-sucedida */
    fun onPrinted() {
        // update retries when calls race, so concurrent onPrinted and onFailed counts are never
        // lost.
        _state.update { it.copy(printed = it.printed + 1) }
    }

    /** Conta 1 falha de impressão e guarda o motivo */
    fun onFailed(reason: String?) {
        _state.update { it.copy(failed = it.failed + 1, lastError = reason) }
    }

    /** Reseta o progresso */
    fun reset() {
        _state.value = PrintProgressState()
    }
}
