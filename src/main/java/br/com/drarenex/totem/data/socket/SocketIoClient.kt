/*
 * Keeps one Socket.IO connection per printer id and reports it as a status StateFlow plus a
 * SharedFlow of connection, error and print-request events. connect builds a fresh socket,
 * registers listeners and then connects; on each connect the listener sends "join" with the
 * printer id. The server's "print" event is turned from an array, object or JSON string into a
 * list of PrintFilePayload. connect and disconnect are synchronized because they replace or clear
 * the shared socket and printer id; setPrinting overrides the status during a print and afterwards
 * falls back to the live socket state.
 */
package br.com.drarenex.totem.data.socket

import android.util.Log
import br.com.drarenex.totem.domain.socket.PrintFilePayload
import br.com.drarenex.totem.domain.socket.SocketClient
import br.com.drarenex.totem.domain.socket.SocketEvent
import br.com.drarenex.totem.domain.socket.SocketStatus
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implementação [SocketClient] usando Socket.IO.
 * Mensagens logadas por padrão no Logcat (Log.i)
 */
class SocketIoClient(
    private val serverUrl: String,
    private val log: (String) -> Unit = { Log.i(TAG, it) }
) : SocketClient {

    // Null means no socket exists. connect replaces both fields and disconnect clears them.
    private var socket: Socket? = null
    private var currentPrinterId: Int? = null

    // Starts OFFLINE until connect moves it to CONNECTING.
    private val _status = MutableStateFlow(SocketStatus.OFFLINE)
    override val status: StateFlow<SocketStatus> = _status.asStateFlow()

    // With no replay, a subscriber only sees events emitted after it subscribes. tryEmit never
    // suspends and relies on the 32 extra slots.
    private val _events = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 32)
    override val events: SharedFlow<SocketEvent> = _events.asSharedFlow()

    @Synchronized
    override fun connect(impressoraId: Int) {
        // The call is skipped only when the id is the same and the socket is still connected. A
        // different id, or a dropped socket, rebuilds everything.
        if (socket != null && currentPrinterId == impressoraId && socket!!.connected()) {
            log("connect() ignorado: já conectado em impressoraId=$impressoraId")
            return
        }

        // The old socket is torn down first so that its listeners stop emitting. runCatching
        // swallows any failure from it.
        socket?.let {
            runCatching {
                it.disconnect()
                it.close()
            }
        }

        currentPrinterId = impressoraId
        setStatus(SocketStatus.CONNECTING, "connect() iniciando url=$serverUrl impressoraId=$impressoraId")

        try {
            // forceNew gives this socket its own manager. Reconnect attempts wait 2 s, backing off
            // to at most 10 s, and a connect attempt times out after 10 s.
            val options = IO.Options().apply {
                forceNew = true
                reconnection = true
                reconnectionDelay = 2000
                reconnectionDelayMax = 10000
                timeout = 10000
            }

            // A malformed serverUrl throws URISyntaxException here, which the first catch handles.
            val s = IO.socket(serverUrl, options)
            socket = s
            // Listeners are attached before connect() so the first EVENT_CONNECT cannot be missed.
            wireListeners(s, impressoraId)

            log("socket.connect() chamado")
            s.connect()
        } catch (e: URISyntaxException) {
            setStatus(SocketStatus.OFFLINE, "URISyntaxException: ${e.message}")
            _events.tryEmit(SocketEvent.Error("URL Socket.IO inválida: ${e.message}"))
        } catch (e: Throwable) {
            setStatus(SocketStatus.OFFLINE, "Falha ao iniciar: ${e::class.java.simpleName} ${e.message}")
            _events.tryEmit(SocketEvent.Error("Falha ao iniciar socket: ${e.message}"))
        }
    }

    @Synchronized
    override fun disconnect() {
        log("disconnect() chamado")

        socket?.let {
            runCatching {
                it.disconnect()
                it.close()
            }
        }

        socket = null
        currentPrinterId = null
        setStatus(SocketStatus.OFFLINE, "disconnect()")
    }

    // When printing ends, the status comes from socket.connected(). For example, a socket that is
    // retrying at that moment yields OFFLINE rather than RECONNECTING.
    override fun setPrinting(printing: Boolean) {
        val newStatus = if (printing) {
            SocketStatus.PRINTING
        } else {
            if (socket?.connected() == true) SocketStatus.ONLINE else SocketStatus.OFFLINE
        }
        setStatus(newStatus, "setPrinting($printing)")
    }

    // The value is always written, but a log line appears only on a real change, so repeated
    // setStatus(ONLINE) calls log once.
    private fun setStatus(newStatus: SocketStatus, reason: String) {
        val old = _status.value
        _status.value = newStatus
        if (old != newStatus) {
            log("status: $old → $newStatus ($reason)")
        }
    }

    private fun wireListeners(s: Socket, impressoraId: Int) {

        /**
         * CONNECT
         */
        s.on(Socket.EVENT_CONNECT) {
            log("EVENT_CONNECT → emitindo join($impressoraId) sid=${s.id()}")
            // The listener stays registered, so every connect, including automatic reconnections,
            // sends join again.
            s.emit("join", impressoraId)
            setStatus(SocketStatus.ONLINE, "EVENT_CONNECT")
            _events.tryEmit(SocketEvent.Connected)
        }

        /**
         * DISCONNECT
         */
        s.on(Socket.EVENT_DISCONNECT) { args ->
            log("EVENT_DISCONNECT args=${args.joinToString()}")
            setStatus(SocketStatus.OFFLINE, "EVENT_DISCONNECT")
            _events.tryEmit(SocketEvent.Disconnected)
        }

        /**
         * CONNECT_ERROR
         */
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val err = args.firstOrNull()
            val msg = when (err) {
                is Throwable -> "${err::class.java.simpleName}: ${err.message}"
                else -> err?.toString().orEmpty()
            }

            log("EVENT_CONNECT_ERROR $msg")
            // Connection errors map to RECONNECTING because reconnection is enabled in the
            // options.
            setStatus(SocketStatus.RECONNECTING, "EVENT_CONNECT_ERROR")
            _events.tryEmit(SocketEvent.Error("Erro de conexão Socket.IO: $msg"))
        }

        /**
         * EVENTO: print
         */
        s.on("print") { args ->
            log("evento 'print' recebido args.size=${args.size} arg0Type=${args.firstOrNull()?.javaClass?.simpleName} raw=${args.firstOrNull()}")

            // An event with no argument is ignored. A payload that parses to no files emits
            // nothing.
            val payload = args.firstOrNull() ?: return@on
            val files = parsePrintPayload(payload)

            log("evento 'print' parsed files=${files.size}")

            if (files.isNotEmpty()) {
                _events.tryEmit(SocketEvent.PrintRequest(files))
            }
        }
    }

    /**
     * Parseia payload genérico do evento 'print'
     */
    private fun parsePrintPayload(payload: Any): List<PrintFilePayload> {

        // Everything is normalised to a JSONArray. A string is tried first as an array, then as a
        // single object, so "{...}" becomes a one-element array. Any other type, or an unparsable
        // string, returns an empty list.
        val jsonArray: JSONArray = when (payload) {
            is JSONArray -> payload
            is JSONObject -> JSONArray().put(payload)
            is String -> {
                runCatching { JSONArray(payload) }.getOrNull()
                    ?: runCatching { JSONArray().put(JSONObject(payload)) }.getOrNull()
            }
            else -> null
        } ?: return emptyList()

        val out = ArrayList<PrintFilePayload>(jsonArray.length())

        for (i in 0 until jsonArray.length()) {
            // Elements that are not objects are skipped, so [1, {...}] yields one file.
            val obj = jsonArray.optJSONObject(i) ?: continue
            out.add(parseFile(obj))
        }

        return out
    }

    private fun parseFile(obj: JSONObject): PrintFilePayload {

        // Entries of "adicional" that are not objects are dropped. A missing chave or valor
        // becomes an empty string, and a missing array gives an empty list.
        val adicionais = obj.optJSONArray("adicional")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx ->
                val o = arr.optJSONObject(idx) ?: return@mapNotNull null
                PrintFilePayload.Adicional(
                    chave = o.optString("chave", ""),
                    valor = o.optString("valor", "")
                )
            }
        }.orEmpty()

        val primeiroNome = obj.optStringOrNull("primeiroNome")
        val ultimoNome = obj.optStringOrNull("ultimoNome")

        // Alternative keys are tried in order: "codigo" wins over "codigoEtiqueta" when both hold
        // a non-empty value.
        val codigo = obj.optStringOrNull("codigo")
            ?: obj.optStringOrNull("codigoEtiqueta")

        val data = obj.optStringOrNull("data")

        // QR data comes from "QRCodeData", then "qrPayload", then "qr".
        val qr = obj.optStringOrNull("QRCodeData")
            ?: obj.optStringOrNull("qrPayload")
            ?: obj.optStringOrNull("qr")

        val sala = obj.optStringOrNull("sala")

        // Absent or non-boolean flags default to false.
        val visitante = obj.optBoolean("visitante", false)
        val atencao = obj.optBoolean("atencao", false)
        val passeLivre = obj.optBoolean("passeLivre", false)
        val aceitoUsoImagem = obj.optBoolean("aceitoUsoImagem", false)
        val fazAniversario = obj.optBoolean("fazAniversarioNaSemana", false)

        val necessidades = obj.optStringOrNull("necessidadesEspeciais")

        val printerId = obj.optIntOrNull("printerId")

        // "templateId" takes priority over "template".
        val templateId = obj.optStringOrNull("templateId")
            ?: obj.optStringOrNull("template")

        // A missing copies value becomes 1, and zero or negative counts are raised to 1; for
        // example, copies: -3 prints once.
        val copies = obj.optInt("copies", 1).coerceAtLeast(1)

        return PrintFilePayload(
            primeiroNome = primeiroNome,
            ultimoNome = ultimoNome,
            codigo = codigo,
            data = data,
            qrCodeData = qr,
            sala = sala,
            adicional = adicionais,
            visitante = visitante,
            atencao = atencao,
            passeLivre = passeLivre,
            aceitoUsoImagem = aceitoUsoImagem,
            fazAniversarioNaSemana = fazAniversario,
            necessidadesEspeciais = necessidades,
            printerId = printerId,
            templateId = templateId,
            copies = copies,
            raw = obj.toString()
        )
    }

    // An absent key, JSON null or an empty string all give null, so callers never see "".
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key, "").ifEmpty { null }
    }

    private fun JSONObject.optIntOrNull(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        // Int.MIN_VALUE acts as the "not a number" marker. A non-numeric value, or an actual
        // Int.MIN_VALUE, therefore gives null.
        val v = optInt(key, Int.MIN_VALUE)
        return if (v == Int.MIN_VALUE) null else v
    }

    companion object {
        private const val TAG = "SocketIoClient"
    }
}
