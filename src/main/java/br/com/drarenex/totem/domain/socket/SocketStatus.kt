/*
 * The connection states a socket client reports through its status flow.
 */
package br.com.drarenex.totem.domain.socket

enum class SocketStatus { OFFLINE, CONNECTING, ONLINE, PRINTING, RECONNECTING }
