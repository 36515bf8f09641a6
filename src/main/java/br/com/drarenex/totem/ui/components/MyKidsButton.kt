/*
 * Draws a pill-shaped kiosk button in one of two styles, filled for Primary and outlined for
 * Secondary, with both styles sharing one label composable. The label shows either a spinner with
 * upper-cased loading text, or an optional leading icon, then the upper-cased text or custom
 * content, then an optional trailing slot. While loading is true, the button is disabled, so
 * onClick cannot fire again. Colors passed by the caller override the theme colors, and the
 * outlined style reuses containerColor for its border.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drarenex.totem.ui.theme.MyKidsShapes

@Composable
fun MyKidsButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: MyKidsButtonVariant = MyKidsButtonVariant.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
    loadingText: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    /** Sobrescreve a cor de fundo (Primary) ou a cor/borda (Secondary). */
    containerColor: Color? = null,
    /** Sobrescreve a cor do conteúdo (ícone + texto). */
    contentColor: Color? = null,
    /** Ícone à esquerda do texto (mesmo papel de [leading]). */
    icon: (@Composable () -> Unit)? = null,
    /** Substitui o texto padrão (em caixa alta) por um conteúdo próprio. */
    content: (@Composable () -> Unit)? = null,
) {
    // The spinner color depends only on the variant and ignores contentColor. It is onPrimary on
    // the filled primary background and primary on the outlined one.
    val spinnerColor = when (variant) {
        MyKidsButtonVariant.Primary -> MaterialTheme.colorScheme.onPrimary
        MyKidsButtonVariant.Secondary -> MaterialTheme.colorScheme.primary
    }

    val label: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In loading mode, leading, icon, content and trailing are all skipped, so only the
            // spinner and the text are shown.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = spinnerColor,
                    strokeWidth = 3.dp,
                )
                // Falls back to text when loadingText is null. For example, text "Entrar" with no
                // loadingText shows "ENTRAR" beside the spinner.
                Text(
                    text = (loadingText ?: text).uppercase(),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.4.sp,
                    ),
                    textAlign = TextAlign.Center,
                )
            } else {
                (leading ?: icon)?.invoke()
                // The slot just before this invokes leading and, only when leading is null, icon,
                // so icon is dropped when both are given. Custom content replaces only the text:
                // the icons around it still render, and the content is neither upper-cased nor
                // given this text style.
                if (content != null) content() else Text(
                    text = text.uppercase(),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.4.sp,
                    ),
                    textAlign = TextAlign.Center,
                )
                // Trailing is drawn after the text or content, with the same 8dp spacing.
                trailing?.invoke()
            }
        }
    }

    // This is chained after the caller's modifier. It raises the size only where the incoming
    // constraints leave the minimum open, so an explicit size set by the caller takes precedence.
    val minSize = Modifier.defaultMinSize(minWidth = 300.dp, minHeight = 72.dp)

    when (variant) {
        MyKidsButtonVariant.Primary -> {
            // The enabled state combines enabled with !loading, so a loading button cannot be
            // clicked even when enabled is true.
            Button(
                onClick = onClick,
                modifier = modifier.then(minSize),
                enabled = enabled && !loading,
                shape = MyKidsShapes.pill,
                colors = ButtonDefaults.buttonColors(
                    containerColor = containerColor ?: MaterialTheme.colorScheme.primary,
                    contentColor = contentColor ?: MaterialTheme.colorScheme.onPrimary,
                ),
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 16.dp),
            ) { label() }
        }
        MyKidsButtonVariant.Secondary -> {
            // When containerColor is given and contentColor is not, the border and the label both
            // take containerColor. For example, containerColor Red gives a red border and red
            // text, while the background keeps the outlinedButtonColors default.
            val borderColor = containerColor ?: MaterialTheme.colorScheme.primary
            OutlinedButton(
                onClick = onClick,
                modifier = modifier.then(minSize),
                enabled = enabled && !loading,
                shape = MyKidsShapes.pill,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = contentColor ?: containerColor ?: MaterialTheme.colorScheme.primary,
                ),
                border = BorderStroke(1.dp, borderColor),
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 16.dp),
            ) { label() }
        }
    }
}
