/*
 * Runs an inline Node Socket.IO script through StubServer. On each 'join' the script emits a fixed
 * series of 'print' payloads of mixed shapes. The real SocketIoClient connects to it, and the test
 * collects the first five PrintRequest events. It then checks how many files each request held,
 * their codes, and how missing, mistyped or out-of-range fields were filled in.
 */
package br.com.drarenex.totem.socket

import br.com.drarenex.totem.data.socket.SocketIoClient
import br.com.drarenex.totem.domain.socket.PrintFilePayload
import br.com.drarenex.totem.domain.socket.SocketEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/** The real SocketIoClient against a Socket.IO server (node, stubs/server's packages) that sends 'print' payloads. */
class SocketIoClientParsingTest {

    /**
     * The script sends, in order: an array of a full object and a fallback-key object; a single
     * object; a JSON string of an array mixing objects with non-objects; a JSON string of one
     * object; three payloads holding no object; and a closing array with code "FIM".
     */
    private val script = """
        const http = require('http').createServer();
        const io = new (require('socket.io').Server)(http);
        const full = { primeiroNome: 'Ana', ultimoNome: 'Souza', codigo: 'A1', data: '01/02', QRCodeData: 'qr-1',
          sala: 'Kids', adicional: [{ chave: 'Resp', valor: 'Maria' }, 7], visitante: true, atencao: true, passeLivre: true,
          aceitoUsoImagem: true, fazAniversarioNaSemana: true, necessidadesEspeciais: 'TEA', printerId: 101, templateId: 't1', copies: 3 };
        const payloads = [
          [full, { codigoEtiqueta: 42, qrPayload: 'qp', template: 't2', copies: 0, primeiroNome: '' }],
          { codigo: '', codigoEtiqueta: 'E9', qr: 'q3', copies: -3, printerId: 'x' },
          JSON.stringify([{ codigo: 'S1' }, 5, 'texto', null, { codigo: 'S2' }]),
          JSON.stringify({ codigo: 'S3' }),
          'não é json', 42, [1, 2],
          [{ codigo: 'FIM' }],
        ];
        io.on('connection', (s) => s.on('join', () => payloads.forEach((p) => s.emit('print', p))));
        http.listen(18787, '127.0.0.1', () => console.log('ready'));
    """.trimIndent()

    @Test
    fun printPayloadsBecomeFilesWhateverTheirShape() {
        // "-e" runs the script inline, and "ready" is the line it prints once listening. before()
        // is called by hand because this server is not a rule.
        val server = StubServer(listOf("-e", script), "ready").apply { before() }
        val client = SocketIoClient("http://127.0.0.1:18787/", log = {})
        try {
            val requests = runBlocking(Dispatchers.Default) {
                // UNDISPATCHED subscribes to events at once, before connect makes the server emit,
                // so early requests are not lost to a late collector.
                val got = async(start = CoroutineStart.UNDISPATCHED) {
                    client.events.filterIsInstance<SocketEvent.PrintRequest>().take(5).toList()
                }
                // Connecting to printer 101 triggers the script's 'join' handler, which starts the
                // emits.
                client.connect(101)
                withTimeout(20_000) { got.await() }
            }.map { r -> r.files }

            // An array, one object, a string holding an array (non-objects skipped) or an object;
            // payloads holding no object send nothing, so the fifth request is the last one sent.
            assertEquals(listOf(2, 1, 2, 1, 1), requests.map { it.size })
            // "42" is the numeric codigoEtiqueta turned to text when codigo is absent. "E9" is
            // used because codigo is empty.
            assertEquals(listOf("A1", "42", "E9", "S1", "S2", "S3", "FIM"), requests.flatten().map { it.codigo })

            val full = requests[0][0]
            // raw is taken from the result itself, since its exact text is not under test.
            assertEquals(
                PrintFilePayload("Ana", "Souza", "A1", "01/02", "qr-1", "Kids", listOf(PrintFilePayload.Adicional("Resp", "Maria")),
                    true, true, true, true, true, "TEA", 101, "t1", 3, full.raw),
                full,
            )
            val fallback = requests[0][1]
            // Empty primeiroNome becomes null, qrPayload and template fill qrCodeData and
            // templateId, copies 0 becomes 1, and a missing visitante is false.
            assertEquals(listOf(null, "qp", "t2", 1, false), listOf(fallback.primeiroNome, fallback.qrCodeData, fallback.templateId, fallback.copies, fallback.visitante))
            val obj = requests[1][0]
            // qr fills qrCodeData, copies -3 becomes 1, and a text printerId "x" becomes null.
            assertEquals(listOf("q3", 1, null), listOf(obj.qrCodeData, obj.copies, obj.printerId))
            // An object with only codigo gets copies 1, no adicional entries and a null printerId.
            assertEquals(listOf(1, 0, null), listOf(requests[2][0].copies, requests[2][0].adicional.size, requests[2][0].printerId))
        } finally {
            // Runs even when an assertion fails, so the client is closed and port 18787 is freed
            // for the next stub server.
            client.disconnect()
            server.after()
        }
    }
}
