/*
 * Drives the printer configuration screen by keeping one immutable UI state in a StateFlow that
 * the screen observes. Construction starts four jobs in the ViewModel's scope: reading saved
 * printer and template choices, listing templates, listing printers, and mirroring the settings
 * store and driver state into the UI state. User actions launch coroutines that write their
 * outcome back through update. One-shot signals (saved, loggedOut, testPrintMessage) stay set
 * until the screen calls the matching consume method. Template preview results are applied only
 * while the requested id is still the active template.
 */
package br.com.drarenex.totem.ui.printerconfig

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import br.com.drarenex.totem.data.printer.PrinterModelPref
import br.com.drarenex.totem.data.printer.PrinterSettingsStore
import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.data.auth.SessionStore
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.repository.PrinterCatalogRepository
import br.com.drarenex.totem.domain.repository.TemplateRepository
import br.com.drarenex.totem.domain.result.ApiResult
import br.com.drarenex.totem.domain.usecase.LogoutUseCase
import br.com.drarenex.totem.domain.usecase.PrintTestLabelUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every collaborator is injected through the constructor, and Factory below fills them from
 * ServiceLocator. Tests can therefore pass their own implementations.
 */
class PrinterConfigViewModel(
    private val sessionStore: SessionStore,
    private val templates: TemplateRepository,
    private val printerCatalog: PrinterCatalogRepository,
    private val logout: LogoutUseCase,
    private val printerSettings: PrinterSettingsStore,
    private val printerDriver: PrinterDriver,
    private val printTest: PrintTestLabelUseCase,
) : ViewModel() {

    /**
     * Every write goes through update, which applies its lambda to the current value. Coroutines
     * that touch different fields at the same time therefore keep each other's changes.
     */
    private val _uiState = MutableStateFlow(PrinterConfigUiState())
    val uiState: StateFlow<PrinterConfigUiState> = _uiState.asStateFlow()

    /**
     * Each call launches its own coroutine, so the loads run concurrently and can finish in any
     * order. The preview started by loadInitial can also overlap an onSelectTemplate call.
     */
    init {
        loadInitial()
        loadTemplates()
        loadPrinters()
        observePrinterSettings()
    }

    /**
     * The three collectors run until viewModelScope is cancelled. Each emission overwrites only
     * its own field, so transport, model and printerState always show the latest value from their
     * source.
     */
    private fun observePrinterSettings() {
        printerSettings
            .transport
            .onEach { t ->
                _uiState.update { it.copy(transport = t) }
            }
            .launchIn(viewModelScope)

        printerSettings
            .model
            .onEach { m -> _uiState.update { it.copy(model = m) } }
            .launchIn(viewModelScope)

        printerDriver
            .state
            .onEach { s -> _uiState.update { it.copy(printerState = s) } }
            .launchIn(viewModelScope)
    }

    /**
     * No UI state is changed here. The new transport reaches the screen only when the settings
     * store emits it to the collector in observePrinterSettings.
     */
    fun onTransportSelected(transport: PrinterTransport) {
        viewModelScope.launch { printerSettings.setTransport(transport) }
    }

    fun onModelSelected(model: PrinterModelPref) {
        viewModelScope.launch { printerSettings.setModel(model) }
    }

    /**
     * The isPrintingTest check drops repeated taps while a test print is running. The old message
     * is cleared before launching so a stale result is not shown.
     */
    fun onSendTestPrint() {
        if (_uiState.value.isPrintingTest) return
        _uiState.update { it.copy(isPrintingTest = true, testPrintMessage = null) }
        viewModelScope.launch {
            val result = printTest()
            // When a Failure has a blank message, the text falls back to the name of result.error.
            // For example, a blank message with an error named X gives "Falha: X".
            val msg = when (result) {
                is PrintResult.Success -> "Etiqueta de teste enviada."
                is PrintResult.Failure -> "Falha: ${result.message.ifBlank { result.error.name }}"
            }
            _uiState.update { it.copy(isPrintingTest = false, testPrintMessage = msg) }
        }
    }

    /**
     * The screen calls this after showing the test-print message, so the message is not shown
     * again.
     */
    fun consumeTestPrintMessage() {
        _uiState.update { it.copy(testPrintMessage = null) }
    }

    /**
     * Only the first emission of printerPrefs is read, so later changes to the stored preferences
     * are not reflected here.
     */
    private fun loadInitial() {
        viewModelScope.launch {
            val prefs = sessionStore.printerPrefs.first()
            // activeTemplateId is set before loadPreview runs, so the stale-result check in
            // loadPreview matches this id.
            _uiState.update {
                it.copy(
                    selectedPrinterId = prefs.impressoraId,
                    activeTemplateId = prefs.templateAtivo,
                )
            }
            // Se já houver template ativo persistido, popula preview de imediato.
            prefs.templateAtivo?.let { loadPreview(it) }
        }
    }

    /**
     * This is public so the screen can retry. The session token is only checked for presence and
     * is not passed to printerCatalog.list. The loading flag is set synchronously, before the
     * coroutine starts.
     */
    fun loadPrinters() {
        _uiState.update { it.copy(isLoadingPrinters = true, printersError = null) }
        viewModelScope.launch {
            val token = sessionStore.session.first()?.token
            if (token.isNullOrBlank()) {
                _uiState.update {
                    it.copy(isLoadingPrinters = false, printersError = "Faça login para listar impressoras.")
                }
                return@launch
            }
            // Every branch clears isLoadingPrinters. For example, an HttpError with code 500 and
            // message "x" becomes "Erro 500: x". Offline is matched by value because it is an
            // object, not a class.
            when (val result = printerCatalog.list()) {
                is ApiResult.Ok -> _uiState.update {
                    it.copy(isLoadingPrinters = false, printers = result.value)
                }
                is ApiResult.HttpError -> _uiState.update {
                    it.copy(
                        isLoadingPrinters = false,
                        printersError = "Erro ${result.code}: ${result.message}",
                    )
                }
                ApiResult.Offline -> _uiState.update {
                    it.copy(
                        isLoadingPrinters = false,
                        printersError = "Sem conexão para listar impressoras.",
                    )
                }
                is ApiResult.Unknown -> _uiState.update {
                    it.copy(
                        isLoadingPrinters = false,
                        printersError = "Falha ao listar impressoras: ${result.cause.message.orEmpty()}",
                    )
                }
            }
        }
    }

    /**
     * The preview and error are reset up front, but each result is applied only if
     * activeTemplateId still equals id. A response for a template that is no longer active leaves
     * isLoadingPreview for the newer request to clear.
     */
    private fun loadPreview(id: String) {
        _uiState.update { it.copy(previewHtml = null, isLoadingPreview = true, previewError = null) }
        viewModelScope.launch {
            when (val result = templates.getHtml(id)) {
                is ApiResult.Ok -> _uiState.update {
                    if (it.activeTemplateId == id) {
                        it.copy(previewHtml = result.value, isLoadingPreview = false)
                    } else {
                        it // template mudou enquanto carregávamos
                    }
                }
                is ApiResult.HttpError -> _uiState.update {
                    if (it.activeTemplateId == id) {
                        it.copy(
                            isLoadingPreview = false,
                            previewError = "Erro ${result.code}: ${result.message}",
                        )
                    } else it
                }
                ApiResult.Offline -> _uiState.update {
                    if (it.activeTemplateId == id) {
                        it.copy(
                            isLoadingPreview = false,
                            previewError = "Sem conexão para baixar o template.",
                        )
                    } else it
                }
                is ApiResult.Unknown -> _uiState.update {
                    if (it.activeTemplateId == id) {
                        it.copy(
                            isLoadingPreview = false,
                            previewError = "Falha ao baixar template: ${result.cause.message.orEmpty()}",
                        )
                    } else it
                }
            }
        }
    }

    /**
     * This has the same flow as loadPrinters: a synchronous loading flag, a login check, then one
     * error text per ApiResult case.
     */
    fun loadTemplates() {
        _uiState.update { it.copy(isLoadingTemplates = true, templatesError = null) }
        viewModelScope.launch {
            val token = sessionStore.session.first()?.token
            if (token.isNullOrBlank()) {
                _uiState.update {
                    it.copy(isLoadingTemplates = false, templatesError = "Faça login para listar templates.")
                }
                return@launch
            }
            when (val result = templates.list()) {
                is ApiResult.Ok -> _uiState.update {
                    it.copy(isLoadingTemplates = false, templates = result.value)
                }
                is ApiResult.HttpError -> _uiState.update {
                    it.copy(
                        isLoadingTemplates = false,
                        templatesError = "Erro ${result.code}: ${result.message}",
                    )
                }
                ApiResult.Offline -> _uiState.update {
                    it.copy(
                        isLoadingTemplates = false,
                        templatesError = "Sem conexão para listar templates.",
                    )
                }
                is ApiResult.Unknown -> _uiState.update {
                    it.copy(
                        isLoadingTemplates = false,
                        templatesError = "Falha ao listar templates: ${result.cause.message.orEmpty()}",
                    )
                }
            }
        }
    }

    /**
     * This changes only the in-memory selection. Nothing is persisted until onSave.
     */
    fun onPrinterSelected(id: Int) {
        // Picking a printer clears saved and saveError, so an earlier save confirmation or
        // failure does not appear to apply to the new, unsaved choice.
        _uiState.update { it.copy(selectedPrinterId = id, saved = false, saveError = null) }
    }

    /**
     * The active id is set synchronously before any network work, so the id guards below compare
     * against the user's latest choice.
     */
    fun onSelectTemplate(id: String) {
        _uiState.update {
            it.copy(
                activeTemplateId = id,
                previewHtml = null,
                isLoadingPreview = true,
                previewError = null,
            )
        }
        viewModelScope.launch {
            // Persiste selecao.
            templates.setActive(id)
            // Suppose the user selects A and then B. If A's response arrives after B was set,
            // activeTemplateId is B and not A, so the state is returned unchanged and only B's
            // result is shown.
            when (val result = templates.getHtml(id)) {
                is ApiResult.Ok -> _uiState.update {
                    if (it.activeTemplateId == id) {
                        it.copy(previewHtml = result.value, isLoadingPreview = false)
                    } else it
                }
                is ApiResult.HttpError -> _uiState.update {
                    if (it.activeTemplateId == id) {
                        it.copy(
                            isLoadingPreview = false,
                            previewError = "Erro ${result.code}: ${result.message}",
                        )
                    } else it
                }
                ApiResult.Offline -> _uiState.update {
                    if (it.activeTemplateId == id) {
                        it.copy(
                            isLoadingPreview = false,
                            previewError = "Sem conexão para baixar o template.",
                        )
                    } else it
                }
                is ApiResult.Unknown -> _uiState.update {
                    if (it.activeTemplateId == id) {
                        it.copy(
                            isLoadingPreview = false,
                            previewError = "Falha ao baixar template: ${result.cause.message.orEmpty()}",
                        )
                    } else it
                }
            }
        }
    }

    /**
     * When no printer is selected, the method returns without changing any state. Only the printer
     * id is saved here. Template selection is persisted separately in onSelectTemplate.
     */
    fun onSave() {
        val id = _uiState.value.selectedPrinterId ?: return
        _uiState.update { it.copy(isSaving = true, saveError = null) }
        viewModelScope.launch {
            // runCatching turns an exception from saveImpressoraId into saveError. If the
            // exception has no message, the exception class's simple name is shown instead.
            runCatching { sessionStore.saveImpressoraId(id) }
                .onSuccess {
                    _uiState.update { it.copy(isSaving = false, saved = true) }
                }
                .onFailure { t ->
                    _uiState.update {
                        it.copy(isSaving = false, saveError = "Falha ao salvar: ${t.message ?: t::class.simpleName}")
                    }
                }
        }
    }

    /**
     * The screen calls this after acknowledging the save confirmation. The saved flag would
     * otherwise keep triggering it.
     */
    fun consumeSaved() {
        _uiState.update { it.copy(saved = false) }
    }

    /**
     * The isLoggingOut check drops repeated requests. loggedOut is set only after logout()
     * returns, and it is a one-shot signal that the screen clears with consumeLoggedOut.
     */
    fun onLogout() {
        if (_uiState.value.isLoggingOut) return
        _uiState.update { it.copy(isLoggingOut = true) }
        viewModelScope.launch {
            logout()
            _uiState.update { it.copy(isLoggingOut = false, loggedOut = true) }
        }
    }

    fun consumeLoggedOut() {
        _uiState.update { it.copy(loggedOut = false) }
    }

    /**
     * The Factory ignores modelClass and always builds a PrinterConfigViewModel from
     * ServiceLocator, so it must be used only for this ViewModel type. The unchecked cast is why
     * the warning is suppressed.
     */
    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PrinterConfigViewModel(
                    sessionStore = ServiceLocator.sessionStore,
                    templates = ServiceLocator.templateRepository,
                    printerCatalog = ServiceLocator.printerCatalogRepository,
                    logout = ServiceLocator.logoutUseCase,
                    printerSettings = ServiceLocator.printerSettingsStore,
                    printerDriver = ServiceLocator.printerDriver,
                    printTest = ServiceLocator.printTestLabelUseCase,
                ) as T
        }
    }
}
