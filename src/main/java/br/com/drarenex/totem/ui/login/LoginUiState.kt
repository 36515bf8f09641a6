/*
 * Holds the login screen's fields, progress, error text and igreja choices as one immutable
 * snapshot.
 */
package br.com.drarenex.totem.ui.login

import br.com.drarenex.totem.domain.model.Igreja

data class LoginUiState(
    val user: String = "",
    val password: String = "",
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val loginSuccess: Boolean = false,
    val igrejas: List<Igreja> = emptyList(),
    val showIgrejaPicker: Boolean = false,
) {
    /**
     * Stays false while a request is running or either field is blank.
     */
    val canSubmit: Boolean get() = !isSubmitting && user.isNotBlank() && password.isNotBlank()
}
