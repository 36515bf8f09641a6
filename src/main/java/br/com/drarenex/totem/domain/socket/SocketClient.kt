/*
 * Exposes a connection's status as a state flow and its events as a shared flow, driven by
 * connect, disconnect and setPrinting.
 */
package br.com.drarenex.totem.domain.socket

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface SocketClient {
    val status: StateFlow<SocketStatus>
    val events: SharedFlow<SocketEvent>

    fun connect(impressoraId: Int)
    fun disconnect()
    fun setPrinting(printing: Boolean)
}
