/*
 * Drives the guardian identification screen: the input handlers keep only digits and store them in
 * one state flow. search validates the digits, calls the use case in viewModelScope and turns each
 * ApiResult into flags or messages on that state. When the guardian has children, search stores a
 * snapshot in the shared CheckinFlowState before raising foundReady, so the next screen can read
 * it. The UI clears one-shot flags through the consume and dismiss methods.
 */
package br.com.drarenex.totem.ui.identify

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.result.ApiResult
import br.com.drarenex.totem.domain.usecase.FindResponsavelUseCase
import br.com.drarenex.totem.ui.flow.CheckinFlowState
import br.com.drarenex.totem.ui.register.Pais
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 *  - normaliza telefone (somente dígitos, limitado por país)
 *  - mantém dobDigits (DDMMYYYY) e converte para ISO em search
 *  - chama findResponsavel via use case
 *  - popula CheckinFlowState com Snapshot(result)
 *  - sinaliza navegação/sem crianças/não encontrado via fields da UiState
 */
class IdentifyViewModel(
    private val findResponsavel: FindResponsavelUseCase,
    private val flowState: CheckinFlowState,
) : ViewModel() {

    /**
     * Every change is an immutable copy made through update, so the exposed StateFlow only emits
     * complete states.
     */
    private val _uiState = MutableStateFlow(IdentifyUiState())
    val uiState: StateFlow<IdentifyUiState> = _uiState.asStateFlow()

    /**
     * Changing country trims digits already typed to the new maximum: 11 digits with a country
     * whose maximum is 10 keep the first 10.
     */
    fun onPaisChange(pais: Pais) {
        _uiState.update {
            it.copy(
                pais = pais,
                phoneDigits = it.phoneDigits.take(pais.maxPhoneDigits),
                generalError = null,
                phoneError = null,
            )
        }
    }

    fun onPhoneChange(raw: String) {
        // Non-digits are dropped before the cap is applied, so pasted text such as "(11)
        // 98765-4321" becomes "11987654321" if the country allows 11 digits.
        val max = _uiState.value.pais.maxPhoneDigits
        val clean = raw.filter { it.isDigit() }.take(max)
        _uiState.update {
            it.copy(
                phoneDigits = clean,
                generalError = null,
                phoneError = null,
                showNotFound = false,
            )
        }
    }

    fun onDobChange(raw: String) {
        // Eight digits give the DDMMYYYY form: typing "25/12/2010" stores "25122010".
        val clean = raw.filter { it.isDigit() }.take(8)
        _uiState.update {
            it.copy(
                dobDigits = clean,
                generalError = null,
                dobError = null,
                showNotFound = false,
            )
        }
    }

    fun search() {
        val state = _uiState.value
        // Ignores repeated taps while a request is still running.
        if (state.isSearching) return

        val pais = state.pais
        // Only the minimum is checked here, because onPhoneChange already capped the length at the
        // maximum.
        val phoneError = if (state.phoneDigits.length < pais.minPhoneDigits) "Telefone incompleto." else null
        // Length is checked first, so toIsoDate only reports dates whose fields fall out of range.
        val dobError = when {
            state.dobDigits.length != 8 -> "Preencha a data de nascimento."
            toIsoDate(state.dobDigits) == null -> "Data de nascimento inválida."
            else -> null
        }

        // Both field errors are shown together and no request starts; isSearching stays false.
        if (phoneError != null || dobError != null) {
            _uiState.update {
                it.copy(
                    phoneError = phoneError,
                    dobError = dobError,
                )
            }
            return
        }

        // The assertion cannot fail, because dobError was null only when this conversion
        // succeeded.
        val iso = toIsoDate(state.dobDigits)!!
        _uiState.update {
            it.copy(
                isSearching = true,
                generalError = null,
                phoneError = null,
                dobError = null,
                showNotFound = false,
                showNoChildren = false,
            )
        }

        viewModelScope.launch {
            // Uses the state captured before launch, so edits made during the request do not
            // change the phone stored in the snapshot.
            val result = findResponsavel(state.phoneDigits, iso)

            _uiState.update { s ->
                when (result) {
                    is ApiResult.Ok -> when (val r = result.value) {
                        // An Ok with a null value means no guardian matched, which is shown as a
                        // not-found dialog.
                        null -> s.copy(isSearching = false, showNotFound = true)
                        else -> {
                            // A guardian without children gets no snapshot; only the name is kept
                            // for the message.
                            if (r.criancas.isEmpty()) {
                                s.copy(
                                    isSearching = false,
                                    showNoChildren = true,
                                    guardianName = r.nome,
                                )
                            } else {
                                // The snapshot is set before foundReady is raised, so whatever
                                // navigates on that flag already finds the data.
                                flowState.set(
                                    CheckinFlowState.Snapshot(
                                        phone = state.phoneDigits,
                                        dob = iso,
                                        responsavel = r,
                                    )
                                )
                                s.copy(isSearching = false, foundReady = true)
                            }
                        }
                    }
                    is ApiResult.HttpError -> s.copy(
                        isSearching = false,
                        generalError = "Erro ${result.code}: ${result.message}",
                    )
                    // Offline is a single object, so it is matched by equality, not with is.
                    ApiResult.Offline -> s.copy(
                        isSearching = false,
                        generalError = "Sem conexão. Verifique a rede.",
                    )
                    is ApiResult.Unknown -> s.copy(
                        isSearching = false,
                        generalError = "Falha inesperada: ${result.cause.message.orEmpty()}",
                    )
                }
            }
        }
    }

    /**
     * Field errors and showNoChildren stay as they are; only the dialog flags are cleared.
     */
    fun dismissDialog() {
        _uiState.update {
            it.copy(generalError = null, showNotFound = false)
        }
    }

    /**
     * The UI calls this after navigating, so the same flag does not trigger navigation a second
     * time.
     */
    fun consumeNavigation() {
        _uiState.update { it.copy(foundReady = false) }
    }

    fun consumeNoChildren() {
        _uiState.update { it.copy(showNoChildren = false) }
    }

    /**
     * Also restores the default country and clears the shared snapshot, so no earlier guardian
     * leaks into the next check-in.
     */
    fun reset() {
        _uiState.value = IdentifyUiState()
        flowState.reset()
    }

    /**
     * Keeps the country, the search and navigation flags and guardianName; only inputs and their
     * messages are cleared.
     */
    fun clearSearchFields() {
        _uiState.update {
            it.copy(
                phoneDigits = "",
                dobDigits = "",
                generalError = null,
                phoneError = null,
                dobError = null,
                showNotFound = false,
            )
        }
    }

    /**
     * Checks each field's range only: "25122010" becomes "2010-12-25", and a year such as 1850
     * returns null.
     */
    private fun toIsoDate(ddMMyyyy: String): String? {
        if (ddMMyyyy.length != 8) return null
        val dd = ddMMyyyy.substring(0, 2).toIntOrNull() ?: return null
        val mm = ddMMyyyy.substring(2, 4).toIntOrNull() ?: return null
        val yyyy = ddMMyyyy.substring(4, 8).toIntOrNull() ?: return null
        if (dd !in 1..31 || mm !in 1..12 || yyyy !in 1900..2100) return null
        return "%04d-%02d-%02d".format(yyyy, mm, dd)
    }

    companion object {
        /**
         * Builds the view model from ServiceLocator dependencies and casts it to whatever class
         * was requested.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = IdentifyViewModel(
                findResponsavel = ServiceLocator.findResponsavelUseCase,
                flowState = ServiceLocator.checkinFlowState,
            ) as T
        }
    }
}
