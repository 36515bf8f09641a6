package br.com.drarenex.totem.ui.printerconfig

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Conteúdos fixos dos botões da configuração da impressora, compartilhados por
 * [PrinterConfigBackButton], [ConfirmLogoutButton] e [DismissLogoutButton].
 */
internal object ComposableSingletons {
    /** Ícone de voltar da barra superior. */
    val backIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "Voltar") }

    /** Rótulo do botão que confirma o logout. */
    val confirmLogoutLabel: @Composable RowScope.() -> Unit = { Text("Sair") }

    /** Rótulo do botão que cancela o logout. */
    val dismissLogoutLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }
}
