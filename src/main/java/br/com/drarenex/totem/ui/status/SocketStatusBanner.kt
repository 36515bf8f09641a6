package br.com.drarenex.totem.ui.status

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.socket.SocketStatus

/**
 * Faixa no topo da tela com o estado do socket de impressão: conectando, reconectando ou sem
 * conexão. Com o socket online (ou imprimindo) não ocupa espaço nenhum.
 */
@Composable
fun SocketStatusBanner(modifier: Modifier = Modifier) {
    val (text, color) = when (socketStatus()) {
        SocketStatus.CONNECTING -> "Conectando…" to Color(0xFFF2A900)
        SocketStatus.RECONNECTING -> "Reconectando…" to Color(0xFFF2A900)
        SocketStatus.OFFLINE -> "Sem conexão com o servidor de impressão" to Color(0xFFEA2A5A)
        SocketStatus.ONLINE, SocketStatus.PRINTING -> return
    }
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .background(color)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/** true enquanto o socket de impressão está conectado (ONLINE ou PRINTING). */
@Composable
fun isSocketOnline(): Boolean {
    val status = socketStatus()
    return status == SocketStatus.ONLINE || status == SocketStatus.PRINTING
}

@Composable
private fun socketStatus(): SocketStatus {
    val status by ServiceLocator.socketClient.status.collectAsStateWithLifecycle()
    return status
}
