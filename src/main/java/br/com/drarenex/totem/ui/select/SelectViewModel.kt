/*
 * Drives the child-selection step of a check-in: it builds the selectable list of children from
 * the guardian snapshot in CheckinFlowState, submits the chosen ids and turns the outcome into
 * SelectUiState. Each child is marked as blocked or not using re-check-in and age rules from the
 * cached PublicConfig. A submission needs the guardian and family ids from the snapshot and the
 * printer id from SessionStore. On success it tells PrintProgressHolder how many labels to expect.
 * The flags `submitted` and `pendingFeedbackNavigation` are one-shot signals: the UI clears them
 * through consumeSubmitted and dismissFailureDialog once it has acted.
 */
package br.com.drarenex.totem.ui.select

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import br.com.drarenex.totem.data.auth.SessionStore
import br.com.drarenex.totem.data.network.pessoaPublicFotoUrl
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.model.Crianca
import br.com.drarenex.totem.domain.model.PublicConfig
import br.com.drarenex.totem.domain.result.ApiResult
import br.com.drarenex.totem.domain.usecase.SubmitCheckinUseCase
import br.com.drarenex.totem.ui.flow.CheckinFlowState
import br.com.drarenex.totem.ui.flow.PrintProgressHolder
import br.com.drarenex.totem.ui.flow.PublicConfigCache
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SelectViewModel(
    private val submitCheckin: SubmitCheckinUseCase,
    private val flowState: CheckinFlowState,
    private val sessionStore: SessionStore,
    private val printProgress: PrintProgressHolder,
    private val publicConfigCache: PublicConfigCache,
) : ViewModel() {

    private val _uiState = MutableStateFlow(SelectUiState())
    val uiState: StateFlow<SelectUiState> = _uiState.asStateFlow()

    /**
     * The snapshot and config are read once at construction, so later cache updates do not change
     * the list. With no config, every rule in toItem needs cfg and so fails, leaving every child
     * selectable.
     */
    init {
        val snapshot = flowState.get()
        val config: PublicConfig? = publicConfigCache.bundle.value?.config
        if (snapshot == null) {
            _uiState.update {
                it.copy(errorMessage = "Sessão de checkin expirada. Volte e busque novamente.")
            }
        } else {
            _uiState.update { current ->
                current.copy(
                    responsavelNome = snapshot.responsavel.nome,
                    responsavelFotoUrl = snapshot.responsavel.fotoId?.let { pessoaPublicFotoUrl(it) },
                    criancas = snapshot.responsavel.criancas.map { crianca ->
                        crianca.toItem(config)
                    },
                )
            }
        }
    }

    fun onToggle(id: Long) {
        // Ids not in the list are ignored, and children with a disabledReason can never enter the
        // selection.
        val current = _uiState.value.criancas.find { it.crianca.id == id } ?: return
        if (current.disabledReason != null) return
        _uiState.update {
            // Adds the id if it is missing and removes it if present. Any earlier error is cleared
            // so the message does not outlive the user's correction.
            val newSet = if (id in it.selectedIds) it.selectedIds - id else it.selectedIds + id
            it.copy(selectedIds = newSet, errorMessage = null)
        }
    }

    fun onSubmit(socketOnline: Boolean) {
        val current = _uiState.value
        // Repeated taps while a request is running are dropped here. This works because
        // isSubmitting is set synchronously below, before the coroutine starts.
        if (current.isSubmitting) return
        // The guards run in a fixed order: selection, then printer connection, then session
        // snapshot, then the guardian and family ids. Each early return leaves isSubmitting false,
        // so the user can retry.
        if (current.selectedIds.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Selecione pelo menos uma criança para o check-in.") }
            return
        }
        if (!socketOnline) {
            _uiState.update {
                it.copy(errorMessage = "Conexão com a impressora indisponível. Tente novamente em instantes.")
            }
            return
        }
        val snapshot = flowState.get() ?: run {
            _uiState.update { it.copy(errorMessage = "Sessão expirada.") }
            return
        }
        val guardianId = snapshot.responsavel.id ?: run {
            _uiState.update { it.copy(errorMessage = "Dados do responsável incompletos (guardianId/familyId).") }
            return
        }
        val familyId = snapshot.responsavel.familyId ?: run {
            _uiState.update { it.copy(errorMessage = "Dados do responsável incompletos (guardianId/familyId).") }
            return
        }
        // Set before launching so that a second onSubmit call, made before the coroutine runs,
        // already sees the flag.
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            // Only the session value current at this moment is used; the session flow is not
            // observed further.
            val session = sessionStore.session.first()
            val impressoraId = session?.impressoraId
            if (impressoraId == null) {
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        errorMessage = "Impressora não configurada. Acesse as configurações.",
                    )
                }
                return@launch
            }
            // The ids come from `current`, captured when onSubmit was called, so toggles made
            // during the request do not change what is sent.
            val result = submitCheckin(
                guardianId,
                familyId,
                impressoraId,
                current.selectedIds.toList(),
            )
            _uiState.update { state ->
                when (result) {
                    is ApiResult.Ok -> {
                        val outcome = result.value
                        // Each failure becomes "name: reason", or just the reason when the name is
                        // null or blank; a missing reason falls back to a generic text. For
                        // example, failures (Ana, "X") and (null, "Y") give "Ana: X\n\nY".
                        if (outcome.hasFailures) {
                            val failuresText = outcome.failures.joinToString("\n\n") { item ->
                                val name = item.name?.takeIf { it.isNotBlank() }
                                val reason = item.reason ?: "Falha ao processar checkin."
                                if (name != null) "$name: $reason" else reason
                            }
                            // On a partial success the expected label count is registered now.
                            // Navigation is deferred until the failure dialog is dismissed, which
                            // then sets submitted. If nothing succeeded, the screen stays put.
                            if (outcome.successCount > 0) {
                                printProgress.setExpected(outcome.successCount)
                                state.copy(
                                    isSubmitting = false,
                                    expectedLabels = outcome.successCount,
                                    failuresMessage = failuresText,
                                    pendingFeedbackNavigation = true,
                                )
                            } else {
                                state.copy(
                                    isSubmitting = false,
                                    failuresMessage = failuresText,
                                    pendingFeedbackNavigation = false,
                                )
                            }
                        } else {
                            // On full success no dialog is shown, so submitted is set directly
                            // with the label count.
                            printProgress.setExpected(outcome.successCount)
                            state.copy(isSubmitting = false, submitted = true, expectedLabels = outcome.successCount)
                        }
                    }
                    is ApiResult.HttpError -> state.copy(
                        isSubmitting = false,
                        errorMessage = "Erro ${result.code}: ${result.message}",
                    )
                    is ApiResult.Offline -> state.copy(
                        isSubmitting = false,
                        errorMessage = "Sem conexão. Verifique a rede.",
                    )
                    is ApiResult.Unknown -> state.copy(
                        isSubmitting = false,
                        errorMessage = "Falha inesperada: ${result.cause.message.orEmpty()}",
                    )
                }
            }
        }
    }

    /**
     * Called after the UI has navigated, so the same success does not trigger navigation again.
     */
    fun consumeSubmitted() {
        _uiState.update { it.copy(submitted = false) }
    }

    /**
     * Closing the dialog after a partial success turns the pending navigation into submitted =
     * true. After a total failure it only hides the dialog.
     */
    fun dismissFailureDialog() {
        _uiState.update {
            if (it.pendingFeedbackNavigation) {
                it.copy(
                    submitted = true,
                    failuresMessage = null,
                    pendingFeedbackNavigation = false,
                )
            } else {
                it.copy(
                    failuresMessage = null,
                    pendingFeedbackNavigation = false,
                )
            }
        }
    }

    /**
     * The first matching rule wins, so a child already checked in shows that reason even if it is
     * also out of the age range. Re-check-in blocks only when permiteReCheckin is explicitly
     * false, not when it is null. The age limits are inclusive: an age equal to the minimum or
     * maximum is allowed. An unparseable birth date skips both age checks.
     */
    private fun Crianca.toItem(cfg: PublicConfig?): CriancaItem {
        val age = ageFromIsoOrNull(dataNascimento)
        val reason = when {
            checkinAtivo && cfg != null && cfg.permiteReCheckin == false -> "Checkin já realizado"
            cfg?.idadeMinimaKids != null && age != null && age < cfg.idadeMinimaKids ->
                "Abaixo da idade mínima (${cfg.idadeMinimaKids})"
            cfg?.idadeMaximaKids != null && age != null && age > cfg.idadeMaximaKids ->
                "Acima da idade máxima (${cfg.idadeMaximaKids})"
            else -> null
        }
        return CriancaItem(this, reason, age)
    }

    // Expects a "yyyy-MM-dd" date; returns the age in whole years as of today.
    private fun ageFromIsoOrNull(iso: String?): Int? {
        if (iso == null) return null
        val parts = iso.split("-")
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        val d = parts[2].toIntOrNull() ?: return null
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - y
        // Calendar months are zero-based, hence the +1 to compare with the parsed month.
        val monthsDelta = (today.get(Calendar.MONTH) + 1) - m
        val daysDelta = today.get(Calendar.DAY_OF_MONTH) - d
        // Subtracts a year when this year's birthday has not yet come. For example, with a birth
        // day of 15 in the current month and today the 10th, the year difference is 6, monthsDelta
        // is 0 and daysDelta is -5, giving an age of 5.
        if (monthsDelta < 0 || (monthsDelta == 0 && daysDelta < 0)) age -= 1
        return age
    }

    companion object {
        /**
         * Builds every instance from ServiceLocator dependencies and returns a SelectViewModel
         * whatever modelClass is requested; the unchecked cast relies on callers asking for this
         * class.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SelectViewModel(
                    ServiceLocator.submitCheckinUseCase,
                    ServiceLocator.checkinFlowState,
                    ServiceLocator.sessionStore,
                    ServiceLocator.printProgressHolder,
                    ServiceLocator.publicConfigCache,
                ) as T
            }
        }
    }
}
