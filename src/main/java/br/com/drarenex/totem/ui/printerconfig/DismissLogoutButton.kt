/*
 * Renders the logout dialog's dismiss text button. A click only sets the shared showLogoutDialog
 * state to false and never calls the view model.
 */
package br.com.drarenex.totem.ui.printerconfig

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DismissLogoutButton(private val showLogoutDialog: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // With no keys, the lambda from the first composition is reused on every recomposition.
        val onClick = remember {
            {
                showLogoutDialog.value = false
            }
        }
        TextButton(
            onClick = onClick,
            content = ComposableSingletons.dismissLogoutLabel,
        )
    }
}
