package br.com.drarenex.totem.ui.feedback

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import br.com.drarenex.totem.R
import br.com.drarenex.totem.di.ServiceLocator

import kotlinx.coroutines.delay

/**
 * 5_000 ms = 5 s hold on the success screen before the automatic reset.
 */
private const val SUCCESS_HOLD_MS = 5_000L

// Cores da tela de feedback
private val BrandLight = Color(0xFF19E6BF)
private val ErrorRed = Color(0xFFEA2A5A)
private val TitleBlack = Color(0xFF000000)
/**
 * Alpha 0xCC is 204/255, about 80% opaque black, so subtitles read lighter than titles.
 */
private val SubtitleBlack = Color(0xCC000000)

/**
 * Tela de feedback mostrada após a conclusão do fluxo de check-in (sucesso).
 * Após [SUCCESS_HOLD_MS], limpa o estado de progresso e do fluxo e chama [onReturn].
 * Mostra o progresso de impressão das [expectedLabels] etiquetas (FeedbackContent).
 */
@Composable
fun FeedbackScreen(modifier: Modifier = Modifier, expectedLabels: Int, onReturn: () -> Unit) {
    // Keyed on Unit, so the timer starts once per entry into composition and recomposition does
    // not restart it. If the screen leaves composition before the delay ends, the coroutine is
    // cancelled and neither holder is reset nor onReturn called.
    LaunchedEffect(Unit) {
        delay(SUCCESS_HOLD_MS)
        // Both holders are cleared before onReturn, so whatever onReturn shows next starts from
        // reset progress and flow state.
        ServiceLocator.printProgressHolder.reset()
        ServiceLocator.checkinFlowState.reset()
        onReturn()
    }
    // Progresso das etiquetas esperadas, contado por HandlePrintEventUseCase.
    val progress by ServiceLocator.printProgressHolder.state.collectAsStateWithLifecycle()
    FeedbackContent(
        modifier = modifier,
        printing = expectedLabels > 0 && !progress.finished,
        failed = progress.failed > 0,
        printed = progress.printed,
        total = expectedLabels,
        message = progress.lastError,
    )
}

/**
 * Versão da tela de feedback que recebe o estado de impressão como dado: título e subtítulo
 * mudam conforme a impressão está em andamento, concluída ou com falhas.
 */
@Composable
fun FeedbackContent(
    modifier: Modifier = Modifier,
    printing: Boolean,
    failed: Boolean,
    printed: Int,
    total: Int,
    message: String? = null,
) {
    Column(
        modifier = modifier.fillMaxSize().background(Color.White)
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Spacer de 1dp no topo para o SpaceBetween
        Spacer(Modifier.height(1.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Ícone de status
            StatusBadge(failed = failed)

            Spacer(Modifier.height(32.dp))

            // Título principal — Bold 36sp, centralizado
            val title = when {
                // Failure is checked first, so it wins over printing when both flags are true.
                failed -> "CHECK-IN COM FALHAS"
                printing -> "IMPRIMINDO..."
                else -> "CHECK-IN REALIZADO!"
            }
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 36.sp,
                lineHeight = 36.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp,
                textAlign = TextAlign.Center,
                color = TitleBlack,
            )

            Spacer(Modifier.height(16.dp))

            // Subtítulo — progresso enquanto imprime; texto de confirmação no estado final
            if (printing) {
                Text(
                    text = "Imprimindo $printed de $total…",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 24.sp,
                    textAlign = TextAlign.Center,
                    color = SubtitleBlack,
                )
                Spacer(Modifier.height(24.dp))
                LinearProgressIndicator(
                    progress = {
                        if (total > 0) printed.toFloat() / total else 0f
                    },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    color = BrandLight,
                )
            } else {
                Text(
                    text = "Fique atento, se precisar vamos te chamar",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 24.sp,
                    textAlign = TextAlign.Center,
                    color = SubtitleBlack,
                )
            }

            // The message is shown in every state, under the subtitle or progress bar, in the
            // theme's error color rather than the screen's own palette.
            if (message != null) {
                Spacer(Modifier.height(16.dp))
                Text(message, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }
        }

        // Logo MyKids — bottom-center, 120×120dp
        Image(
            painter = painterResource(R.drawable.logo_mykids),
            contentDescription = null,
            modifier = Modifier.size(120.dp).padding(bottom = 24.dp),
        )
    }
}

/** Ícone circular: ✓ (sucesso) ou ✕ vermelho (falha). */
@Composable
private fun StatusBadge(failed: Boolean) {
    // Color and icon both follow failed: green with a check, or red with a cross.
    val bg = if (failed) ErrorRed else BrandLight
    Box(
        modifier = Modifier.size(150.dp).background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (failed) Icons.Filled.Close else Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(80.dp),
            tint = Color.White,
        )
    }
}

/**
 * Previews use a 1080×1920 dp portrait canvas to match the tall totem layout.
 */
@Preview(showBackground = true, widthDp = 1080, heightDp = 1920)
@Composable
private fun FeedbackSuccessPreview() {
    // printed equals total with printing false, so this shows the final success state.
    FeedbackContent(printing = false, failed = false, printed = 2, total = 2)
}

@Preview(showBackground = true, widthDp = 1080, heightDp = 1920)
@Composable
private fun FeedbackPrintingPreview() {
    // One of three printed shows the progress subtitle and a bar at about a third.
    FeedbackContent(printing = true, failed = false, printed = 1, total = 3)
}

@Preview(showBackground = true, widthDp = 1080, heightDp = 1920)
@Composable
private fun FeedbackFailurePreview() {
    // The message shows how a per-label print error appears under the failure title.
    FeedbackContent(
        printing = false, failed = true, printed = 2, total = 3,
        message = "Falha ao imprimir etiqueta 2.",
    )
}
