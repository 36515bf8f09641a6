/*
 * Keeps the login screen state in one StateFlow that each UI event replaces with a copy. onSubmit
 * runs the login use case in viewModelScope and branches on the number of igrejas returned: none
 * finishes at once, one is selected automatically, and several open the picker, which
 * onIgrejaSelected completes. loginSuccess stays true until consumeSuccess clears it.
 */
package br.com.drarenex.totem.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.model.Igreja
import br.com.drarenex.totem.domain.result.ApiResult
import br.com.drarenex.totem.domain.usecase.LoginUseCase
import br.com.drarenex.totem.domain.usecase.SelectIgrejaUseCase
import java.net.HttpURLConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel do login: captura credenciais, chama o [LoginUseCase]/[SelectIgrejaUseCase]
 * e expõe um [LoginUiState] com tradução de erro para mensagem de UI.
 */
class LoginViewModel(
    private val login: LoginUseCase,
    private val selectIgreja: SelectIgrejaUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Editing a field clears any earlier error so a stale message is not left on screen.
     */
    fun onUserChange(value: String) = _uiState.update { it.copy(user = value, error = null) }

    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value, error = null) }

    fun onSubmit() {
        val current = _uiState.value
        // Returns early if a request is already running or a field is blank.
        if (!current.canSubmit) return

        // Setting isSubmitting before launching makes canSubmit false at once, so a second tap
        // returns at the guard above.
        _uiState.update { it.copy(isSubmitting = true, error = null) }
        viewModelScope.launch {
            // Uses the captured snapshot, so edits made while the request runs are not sent.
            when (val result = login(current.user, current.password)) {
                is ApiResult.Ok -> {
                    val igrejas = result.value.igrejas
                    when {
                        igrejas.isEmpty() ->
                            _uiState.update { it.copy(isSubmitting = false, loginSuccess = true) }
                        // With, say, two igrejas the list is stored and the picker opened, and
                        // loginSuccess stays false until one is chosen.
                        igrejas.size > 1 -> _uiState.update {
                            it.copy(isSubmitting = false, igrejas = igrejas, showIgrejaPicker = true)
                        }
                        else -> {
                            // Igreja única: seleciona automaticamente.
                            selectIgreja(igrejas.first())
                            _uiState.update { it.copy(isSubmitting = false, loginSuccess = true) }
                        }
                    }
                }
                is ApiResult.HttpError -> _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        error = if (result.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            "Usuário ou senha inválidos."
                        } else {
                            "Erro ${result.code}: ${result.message}"
                        },
                    )
                }
                ApiResult.Offline -> _uiState.update {
                    it.copy(isSubmitting = false, error = "Sem conexão. Verifique a rede.")
                }
                is ApiResult.Unknown -> _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        error = "Falha inesperada: ${result.cause.message ?: result.cause::class.simpleName}",
                    )
                }
            }
        }
    }

    fun onIgrejaSelected(igreja: Igreja) {
        // Hides the picker at once, and success is set only after selectIgreja returns.
        _uiState.update { it.copy(isSubmitting = true, showIgrejaPicker = false) }
        viewModelScope.launch {
            selectIgreja(igreja)
            _uiState.update { it.copy(isSubmitting = false, loginSuccess = true) }
        }
    }

    fun consumeSuccess() = _uiState.update { it.copy(loginSuccess = false) }

    fun onIgrejaPickerDismiss() {}

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create always builds a LoginViewModel from
            // ServiceLocator, whatever modelClass is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(
                login = ServiceLocator.loginUseCase,
                selectIgreja = ServiceLocator.selectIgrejaUseCase,
            ) as T
        }
    }
}
