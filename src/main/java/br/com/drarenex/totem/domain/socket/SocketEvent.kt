/*
 * Events a socket emits: a batch of print files, connection changes, or an error text.
 */
package br.com.drarenex.totem.domain.socket

sealed interface SocketEvent {
    data class PrintRequest(val files: List<PrintFilePayload>) : SocketEvent
    data object Connected : SocketEvent
    data object Disconnected : SocketEvent
    data class Error(val message: String) : SocketEvent
}
