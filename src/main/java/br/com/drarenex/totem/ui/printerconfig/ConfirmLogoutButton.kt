/*
 * Renders the logout dialog's confirm button in the theme's error colors. A click closes the
 * dialog through the shared showLogoutDialog state and then asks the view model to log out.
 */
package br.com.drarenex.totem.ui.printerconfig

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConfirmLogoutButton(
    private val viewModel: PrinterConfigViewModel,
    private val showLogoutDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // The click lambda is keyed only on viewModel, so it is rebuilt when the view model
        // changes but kept across other recompositions.
        val onClick = remember(viewModel) {
            {
                showLogoutDialog.value = false
                viewModel.onLogout()
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
            content = ComposableSingletons.confirmLogoutLabel,
        )
    }
}
