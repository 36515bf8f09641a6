/*
 * Drives a multi-step kiosk registration for one guardian and one or more children, all held in a
 * single immutable RegisterUiState inside a StateFlow. Each public method replaces that state
 * through update, and the UI only observes uiState. At start the view model reads the session to
 * load the public config bundle, and both nextStep and submit do nothing until that bundle is
 * present. Per-step validators fill error objects, which field edits clear again through
 * clearedFor. Photos are uploaded as soon as they are captured, and submit checks every step again
 * before it builds and sends one aggregated check-in request.
 */
package br.com.drarenex.totem.ui.register

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import br.com.drarenex.totem.data.auth.SessionStore
import br.com.drarenex.totem.data.network.dto.ConsentDto
import br.com.drarenex.totem.data.network.dto.EnderecoDto
import br.com.drarenex.totem.data.network.dto.OiValueDto
import br.com.drarenex.totem.data.network.dto.TermoConsentimentoDto
import br.com.drarenex.totem.data.network.dto.UnifiedCheckinDto
import br.com.drarenex.totem.data.network.dto.UnifiedCheckinPersonDto
import br.com.drarenex.totem.di.ServiceLocator
import br.com.drarenex.totem.domain.model.PublicConfig
import br.com.drarenex.totem.domain.model.PublicConfigBundle
import br.com.drarenex.totem.domain.model.RegistrationOrigin
import br.com.drarenex.totem.domain.result.ApiResult
import br.com.drarenex.totem.domain.usecase.LoadPublicConfigUseCase
import br.com.drarenex.totem.domain.usecase.RegisterUnifiedCheckinUseCase
import br.com.drarenex.totem.domain.usecase.UploadFotoUseCase
import br.com.drarenex.totem.ui.flow.PrintProgressHolder
import java.time.YearMonth
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Orquestra os multiplos passos do cadastro responsavel + criancas.
 *
 * Mantem em [RegisterUiState]:
 *  - [PublicConfigBundle] do impressoraId (carregado em init)
 *  - drafts do responsavel, das criancas, do termo
 *  - validacao por step e gate de avanco
 *  - dispatch do submit via [RegisterUnifiedCheckinUseCase] ao final
 */
internal class RegisterViewModel(
    private val sessionStore: SessionStore,
    private val loadConfig: LoadPublicConfigUseCase,
    private val submitCheckin: RegisterUnifiedCheckinUseCase,
    private val uploadFoto: UploadFotoUseCase,
    private val printProgress: PrintProgressHolder,
    prefillPhone: String?,
    prefillDob: String?,
) : ViewModel() {

    /**
     * The prefilled birth date keeps only its digits, up to 8 of them, so "15/03/1990" becomes
     * "15031990", the ddMMyyyy form that toIsoDate expects. The phone prefill is kept exactly as
     * it is given.
     */
    private val _uiState = MutableStateFlow(
        RegisterUiState(
            responsavel = ResponsavelForm(
                dobDigits = prefillDob?.filter { it.isDigit() }?.take(8).orEmpty(),
                telefone = prefillPhone.orEmpty(),
            ),
        ),
    )
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    /** The submit in flight; a tap while it runs sends nothing. */
    private var submitJob: Job? = null

    /**
     * Starts the config load right away, so the bundle can arrive while the first screens are
     * already showing.
     */
    init { loadConfigOnStart() }

    /**
     * Reads the session once with first(), not as a live stream. A blank oi or a null impressoraId
     * stops the load with MSG_NO_CONFIG and leaves bundle null, which keeps navigation and submit
     * blocked.
     */
    private fun loadConfigOnStart() {
        viewModelScope.launch {
            val session = sessionStore.session.first()
            val oi = session?.oi
            val impressoraId = session?.impressoraId
            if (oi.isNullOrBlank() || impressoraId == null) {
                _uiState.update {
                    it.copy(configError = MSG_NO_CONFIG)
                }
                return@launch
            }
            // The church logo is read from the session store here, before the config request is
            // sent, and stored together with the loading flag.
            val logo = sessionStore.igrejaLogoBase64.first()
            _uiState.update { it.copy(loadingConfig = true, igrejaLogoBase64 = logo, configError = null) }
            val result = loadConfig(oi, impressoraId)
            // Every ApiResult branch clears loadingConfig. Only Ok sets the bundle, and the other
            // branches put a readable message in configError.
            _uiState.update { state ->
                when (result) {
                    is ApiResult.Ok -> state.copy(loadingConfig = false, bundle = result.value)
                    is ApiResult.HttpError -> state.copy(
                        loadingConfig = false,
                        configError = "Erro ${result.code} ao carregar configuração.",
                    )
                    ApiResult.Offline -> state.copy(loadingConfig = false, configError = "Sem conexão para carregar configuração.")
                    is ApiResult.Unknown -> state.copy(
                        loadingConfig = false,
                        configError = "Falha ao carregar: ${result.cause.message.orEmpty()}",
                    )
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Atualizacoes
    // ------------------------------------------------------------------

    fun onResponsavelChange(transform: (ResponsavelForm) -> ResponsavelForm) {
        // The old and new forms are compared, so only errors whose fields actually changed are
        // cleared. Any edit also clears submitError.
        _uiState.update {
            val updated = transform(it.responsavel)
            val cleared = it.responsavelErrors.clearedFor(it.responsavel, updated)
            it.copy(responsavel = updated, responsavelErrors = cleared, submitError = null)
        }
    }

    /** Atualiza o formulário da crianca atualmente em edição. */
    fun onCurrentCriancaChange(transform: (CriancaForm) -> CriancaForm) {
        // The index is read from the current value before the update starts. onCriancaChange then
        // checks it against the list bounds.
        val index = _uiState.value.editingChildIndex
        onCriancaChange(index, transform)
    }

    /**
     * Applies transform to one child and clears the errors of the fields that changed. An index
     * outside the list leaves the state as it is.
     */
    fun onCriancaChange(index: Int, transform: (CriancaForm) -> CriancaForm) {
        _uiState.update { state ->
            val criancas = state.criancas.toMutableList()
            if (index !in criancas.indices) return@update state
            val original = criancas[index]
            val updated = transform(original)
            criancas[index] = updated
            // criancaErrors may be shorter than criancas, so it is padded to the same length
            // first. Without this, errors[index] could be out of bounds.
            val errors = state.criancaErrors.padTo(criancas.size, CriancaErrors())
            errors[index] = errors[index].clearedFor(original, updated)
            state.copy(criancas = criancas, criancaErrors = errors, submitError = null)
        }
    }

    /**
     * Appends a blank child together with a blank error entry, so both lists keep the same length.
     * It then opens that new child in review-edit mode, at its photo step or its identity step.
     */
    fun addCriancaFromReview() {
        _uiState.update { st ->
            val criancas = st.criancas + CriancaForm()
            val errors = st.criancaErrors + CriancaErrors()
            val index = criancas.lastIndex
            val step = if (st.hasPhotoSteps) RegisterStep.KID_FOTO else RegisterStep.KID_IDENTIDADE
            st.copy(
                criancas = criancas,
                criancaErrors = errors,
                editingChildIndex = index,
                editingFromReview = true,
                step = step,
                submitError = null,
            )
        }
    }

    /**
     * Reopens an existing child from the review screen. An invalid index leaves the state as it
     * is.
     */
    fun editCriancaFromReview(index: Int) {
        _uiState.update { st ->
            if (index !in st.criancas.indices) st else st.copy(
                editingChildIndex = index,
                editingFromReview = true,
                step = if (st.hasPhotoSteps) RegisterStep.KID_FOTO else RegisterStep.KID_IDENTIDADE,
                submitError = null,
            )
        }
    }

    /**
     * Sets editingFromReview, so that leaving RESP_CONTATO returns to REVISAO instead of going on
     * to the child steps.
     */
    fun editResponsavelFromReview() {
        _uiState.update { st ->
            st.copy(
                step = RegisterStep.RESP_IDENTIDADE,
                editingFromReview = true,
                submitError = null,
            )
        }
    }

    /**
     * At least one child always remains: when the list has one item, or the index is invalid,
     * nothing changes. The matching error entry is removed only if it exists.
     */
    fun removeCrianca(index: Int) {
        _uiState.update {
            if (it.criancas.size <= 1 || index !in it.criancas.indices) return@update it
            val criancas = it.criancas.toMutableList()
            criancas.removeAt(index)
            val errors = it.criancaErrors.toMutableList()
            if (index in errors.indices) errors.removeAt(index)
            // The child being edited keeps its index among those that remain.
            val editing = if (index < it.editingChildIndex) it.editingChildIndex - 1 else it.editingChildIndex
            // coerceAtMost keeps the editing index valid when the last child was the one removed.
            // For example, with 3 children, editing index 2, and index 2 removed, the editing
            // index becomes 1.
            it.copy(criancas = criancas, criancaErrors = errors, editingChildIndex = editing.coerceAtMost(criancas.lastIndex))
        }
    }

    /**
     * When the camera becomes unavailable while the photo step is showing, the flow moves on to
     * the identity step so the user is not stuck.
     */
    fun setCameraAvailable(available: Boolean) {
        _uiState.update {
            it.copy(
                cameraAvailable = available,
                step = if (!available && it.step == RegisterStep.RESP_FOTO) RegisterStep.RESP_IDENTIDADE else it.step,
            )
        }
    }

    // ---- Capture de foto ----

    fun requestPhotoCapture(target: PhotoTarget) {
        // Records which form the next captured photo belongs to, and clears any earlier photo
        // error.
        _uiState.update { it.copy(showPhotoCaptureFor = target, photoError = null) }
    }

    fun cancelPhotoCapture() {
        _uiState.update { it.copy(showPhotoCaptureFor = null) }
    }

    /**
     * Removes both the local bytes and the uploaded fotoId, so the payload no longer refers to
     * that photo.
     */
    fun clearFoto(target: PhotoTarget) {
        _uiState.update { state ->
            when (target) {
                PhotoTarget.Responsavel ->
                    state.copy(responsavel = state.responsavel.copy(fotoBytes = null, fotoId = null))
                is PhotoTarget.Crianca -> {
                    val list = state.criancas.toMutableList()
                    if (target.index in list.indices) {
                        list[target.index] = list[target.index].copy(fotoBytes = null, fotoId = null)
                    }
                    state.copy(criancas = list)
                }
            }
        }
    }

    /**
     * Recebe o JPEG capturado, atualiza o estado com os bytes e dispara o upload para obter o
     * `fotoId` que sera usado no payload do checkin agregado.
     */
    fun onPhotoCaptured(jpegBytes: ByteArray) {
        // A capture that arrives while no target is set is ignored. The target is read here and
        // used again after the upload finishes.
        val target = _uiState.value.showPhotoCaptureFor ?: return
        _uiState.update { state ->
            val withBytes = when (target) {
                PhotoTarget.Responsavel ->
                    state.copy(responsavel = state.responsavel.copy(fotoBytes = jpegBytes))
                is PhotoTarget.Crianca -> {
                    val list = state.criancas.toMutableList()
                    if (target.index in list.indices) {
                        list[target.index] = list[target.index].copy(fotoBytes = jpegBytes)
                    }
                    state.copy(criancas = list)
                }
            }
            // Clearing showPhotoCaptureFor closes the capture UI. isUploadingFoto is set in the
            // same update as the bytes.
            withBytes.copy(isUploadingFoto = true, photoError = null, showPhotoCaptureFor = null)
        }
        viewModelScope.launch {
            // The file name is the current time in milliseconds, a random 13-digit number and the
            // suffix "-PHOTO.jpeg", for example "1700000000000-1234567890123-PHOTO.jpeg".
            val fileName = "${System.currentTimeMillis()}-${(1_000_000_000_000L..9_999_999_999_999L).random()}-PHOTO.jpeg"
            // NO_WRAP produces one Base64 line with no line breaks.
            val base64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
            val result = uploadFoto(base64, fileName)
            // On Ok the returned fotoId is written to the target captured before the upload, and
            // for a child only if that index is still in the list. Error branches keep the local
            // bytes and set photoError.
            _uiState.update { state ->
                when (result) {
                    is ApiResult.Ok -> {
                        val updated = when (target) {
                            PhotoTarget.Responsavel ->
                                state.copy(
                                    responsavel = state.responsavel.copy(fotoId = result.value),
                                )
                            is PhotoTarget.Crianca -> {
                                val list = state.criancas.toMutableList()
                                if (target.index in list.indices) {
                                    list[target.index] = list[target.index].copy(fotoId = result.value)
                                }
                                state.copy(criancas = list)
                            }
                        }
                        updated.copy(isUploadingFoto = false, photoError = null)
                    }
                    is ApiResult.HttpError -> state.copy(
                        isUploadingFoto = false,
                        photoError = "Erro ${result.code} ao enviar foto.",
                    )
                    ApiResult.Offline -> state.copy(
                        isUploadingFoto = false,
                        photoError = "Sem conexão para enviar foto.",
                    )
                    is ApiResult.Unknown -> state.copy(
                        isUploadingFoto = false,
                        photoError = "Falha ao enviar foto: ${result.cause.message.orEmpty()}",
                    )
                }
            }
        }
    }

    /**
     * Changing the checkbox clears only its own term error.
     */
    fun setTermoAceito(value: Boolean) {
        _uiState.update {
            it.copy(
                termoAceito = value,
                termoErrors = it.termoErrors.copy(termoAceito = null),
                submitError = null,
            )
        }
    }

    /**
     * Same as setTermoAceito, but for the image-use checkbox and its error.
     */
    fun setUsoImagem(value: Boolean) {
        _uiState.update {
            it.copy(
                usoImagem = value,
                termoErrors = it.termoErrors.copy(usoImagem = null),
                submitError = null,
            )
        }
    }

    // ------------------------------------------------------------------
    // Navegacao
    // ------------------------------------------------------------------

    fun nextStep() {
        // Works on one snapshot of the state. Without a loaded bundle no step can advance.
        val state = _uiState.value
        val bundle = state.bundle ?: return
        when (state.step) {
            RegisterStep.RESP_FOTO -> {
                goTo(RegisterStep.RESP_IDENTIDADE)
            }
            RegisterStep.RESP_IDENTIDADE -> {
                // On failure only the three identity error fields are replaced, and the contact
                // errors already shown stay in place.
                val errors = validateRespIdentidade(state.responsavel)
                if (!errors.isEmpty) {
                    _uiState.update { it.copy(responsavelErrors = it.responsavelErrors.mergeFromIdentidade(errors)) }
                } else {
                    goTo(RegisterStep.RESP_CONTATO)
                }
            }
            RegisterStep.RESP_CONTATO -> {
                val errors = validateRespContato(state.responsavel)
                if (!errors.isEmpty) {
                    _uiState.update { it.copy(responsavelErrors = it.responsavelErrors.mergeFromContato(errors)) }
                } else if (state.editingFromReview) {
                    finishEditingReturnToReview()
                } else {
                    goTo(if (state.hasPhotoSteps) RegisterStep.KID_FOTO else RegisterStep.KID_IDENTIDADE)
                }
            }
            RegisterStep.KID_FOTO -> {
                goTo(RegisterStep.KID_IDENTIDADE)
            }
            RegisterStep.KID_IDENTIDADE -> {
                // Validates the child at editingChildIndex against the config's age limits.
                val crianca = state.criancas[state.editingChildIndex]
                val errors = validateKidIdentidade(crianca, bundle.config)
                if (!errors.isEmpty) {
                    // setKidErrors merges the new errors into the existing ones for that child.
                    setKidErrors(state.editingChildIndex, errors)
                } else {
                    // The extras step (CPF and address) appears only when needsKidExtras is true.
                    // Otherwise the flow goes straight to allergies.
                    goTo(if (state.needsKidExtras) RegisterStep.KID_EXTRAS else RegisterStep.KID_ALERGIAS)
                }
            }
            RegisterStep.KID_EXTRAS -> {
                val crianca = state.criancas[state.editingChildIndex]
                val errors = validateKidExtras(crianca, bundle.config)
                if (!errors.isEmpty) {
                    setKidErrors(state.editingChildIndex, errors)
                } else {
                    goTo(RegisterStep.KID_ALERGIAS)
                }
            }
            RegisterStep.KID_ALERGIAS -> {
                goTo(RegisterStep.KID_NECESSIDADES)
            }
            RegisterStep.KID_NECESSIDADES -> {
                // The last child step returns to review in edit mode. Otherwise it goes on to the
                // consent term.
                if (state.editingFromReview) finishEditingReturnToReview()
                else goTo(RegisterStep.TERMO)
            }
            RegisterStep.TERMO -> {
                // Term errors are replaced as a whole, so both checkbox messages come from this
                // one validation.
                val errors = validateTermo(state.termoAceito, state.usoImagem, bundle)
                if (!errors.isEmpty) {
                    _uiState.update { it.copy(termoErrors = errors) }
                } else {
                    goTo(RegisterStep.REVISAO)
                }
            }
            RegisterStep.REVISAO -> {
                // Último passo: o envio é feito por [submit].
            }
        }
    }

    /**
     * Computes the previous step from the current step, using the same photo, review and config
     * flags that forward navigation uses.
     */
    fun previousStep() {
        _uiState.update { state ->
            val newStep = when (state.step) {
                RegisterStep.RESP_FOTO -> RegisterStep.RESP_FOTO // ja eh o primeiro
                // Without photo steps, RESP_IDENTIDADE is the first screen, so going back stays on
                // it.
                RegisterStep.RESP_IDENTIDADE -> if (state.hasPhotoSteps) RegisterStep.RESP_FOTO else RegisterStep.RESP_IDENTIDADE
                RegisterStep.RESP_CONTATO -> RegisterStep.RESP_IDENTIDADE
                RegisterStep.KID_FOTO -> if (state.editingFromReview) RegisterStep.REVISAO else RegisterStep.RESP_CONTATO
                // The photo step is checked before editingFromReview. With photo steps, going back
                // from child identity always goes to KID_FOTO, which then returns to REVISAO or
                // RESP_CONTATO.
                RegisterStep.KID_IDENTIDADE -> if (state.hasPhotoSteps) RegisterStep.KID_FOTO else if (state.editingFromReview) RegisterStep.REVISAO else RegisterStep.RESP_CONTATO
                RegisterStep.KID_EXTRAS -> RegisterStep.KID_IDENTIDADE
                RegisterStep.KID_ALERGIAS -> {
                    val config = state.bundle?.config
                    // Goes back through KID_EXTRAS only when the config requires a child CPF or a
                    // child address.
                    if (config != null && (config.cpfObrigatorioCadastroKids || config.enderecoKidsObrigatorio)) RegisterStep.KID_EXTRAS
                    else RegisterStep.KID_IDENTIDADE
                }
                RegisterStep.KID_NECESSIDADES -> RegisterStep.KID_ALERGIAS
                RegisterStep.TERMO -> RegisterStep.KID_NECESSIDADES
                RegisterStep.REVISAO -> RegisterStep.TERMO
            }
            state.copy(step = newStep, submitError = null)
        }
    }

    /**
     * Every move to another step clears submitError, so a stale submit message never carries over
     * to another screen.
     */
    private fun goTo(step: RegisterStep) {
        _uiState.update { it.copy(step = step, submitError = null) }
    }

    /**
     * Clears the review-edit flag, so the next pass through the steps follows the normal forward
     * path again.
     */
    private fun finishEditingReturnToReview() {
        _uiState.update { it.copy(editingFromReview = false, step = RegisterStep.REVISAO, submitError = null) }
    }

    /** Marca a navegação pós-envio como consumida. */
    fun consumeSubmitted() {
        // Resets the one-shot flag, so observers act on it only once.
        _uiState.update { it.copy(submitted = false) }
    }

    /**
     * Fecha o dialog de falha. Se houve sucesso parcial, segue para a navegação pós-envio.
     */
    fun dismissFailureDialog() {
        // When the submit partly succeeded, closing the dialog sets submitted, so the same
        // post-submit navigation runs as for a full success.
        _uiState.update {
            if (it.pendingFeedbackNavigation) {
                it.copy(submitted = true, failureMessage = null, pendingFeedbackNavigation = false)
            } else {
                it.copy(failureMessage = null)
            }
        }
    }

    // ------------------------------------------------------------------
    // Submit
    // ------------------------------------------------------------------

    fun submit() {
        // The state is captured before the coroutine starts. Validation and the DTO both use this
        // snapshot, not edits made after the tap.
        val state = _uiState.value
        val bundle = state.bundle ?: return
        if (submitJob?.isActive == true) return
        submitJob = viewModelScope.launch {
            // The session is read again here, so a session that lost its oi or impressoraId since
            // loading stops the submit with the short message.
            val session = sessionStore.session.first()
            val oi = session?.oi
            val impressoraId = session?.impressoraId
            if (oi.isNullOrBlank() || impressoraId == null) {
                _uiState.update { it.copy(submitError = MSG_NO_CONFIG_SHORT) }
                return@launch
            }
            // Revalida tudo antes de disparar
            val respErrors = validateRespIdentidade(state.responsavel)
                .mergeWith(validateRespContato(state.responsavel))
            if (!respErrors.isEmpty) {
                _uiState.update { it.copy(step = RegisterStep.RESP_IDENTIDADE, responsavelErrors = respErrors) }
                return@launch
            }
            // Each child is validated on identity and extras. The whole criancaErrors list is
            // replaced, and the first failing child is opened in review-edit mode.
            val kidErrors = state.criancas.map {
                validateKidIdentidade(it, bundle.config).mergeWith(validateKidExtras(it, bundle.config))
            }
            if (kidErrors.any { !it.isEmpty }) {
                val idx = kidErrors.indexOfFirst { !it.isEmpty }
                _uiState.update {
                    it.copy(
                        step = RegisterStep.KID_IDENTIDADE,
                        editingChildIndex = idx,
                        editingFromReview = true,
                        criancaErrors = kidErrors,
                    )
                }
                return@launch
            }
            // The consent term is checked last, and any error here sends the user to TERMO.
            val termoErr = validateTermo(state.termoAceito, state.usoImagem, bundle)
            if (!termoErr.isEmpty) {
                _uiState.update { it.copy(step = RegisterStep.TERMO, termoErrors = termoErr) }
                return@launch
            }

            // Dispatch
            _uiState.update { it.copy(isSubmitting = true, submitError = null) }
            // buildDto relies on the checks above: a valid birth date and a non-null sexo for
            // every person, so its !! calls do not fail.
            val request = buildDto(state, bundle, oi, impressoraId)
            val result = submitCheckin(request)
            _uiState.update { prev ->
                when (result) {
                    is ApiResult.Ok -> {
                        val outcome = result.value
                        // Failures are joined with a blank line between them. For example, a
                        // failure with name N and no reason becomes "N: Falha ao processar
                        // checkin.", and a failure with a blank name shows only its reason.
                        if (outcome.hasFailures) {
                            val message = outcome.failures.joinToString("\n\n") { failure ->
                                val name = failure.name?.takeIf { s -> s.isNotBlank() }
                                val reason = failure.reason ?: "Falha ao processar checkin."
                                if (name != null) "$name: $reason" else reason
                            }
                            // On partial success the print holder expects the successful count,
                            // and navigation waits until dismissFailureDialog runs. When nothing
                            // succeeded, only the dialog appears.
                            if (outcome.successCount > 0) {
                                printProgress.setExpected(outcome.successCount)
                                prev.copy(
                                    isSubmitting = false,
                                    successCount = outcome.successCount,
                                    failureMessage = message,
                                    pendingFeedbackNavigation = true,
                                )
                            } else {
                                prev.copy(
                                    isSubmitting = false,
                                    failureMessage = message,
                                    pendingFeedbackNavigation = false,
                                )
                            }
                        } else {
                            // On full success the print holder is told how many check-ins to
                            // expect before submitted triggers navigation.
                            printProgress.setExpected(outcome.successCount)
                            prev.copy(
                                isSubmitting = false,
                                successCount = outcome.successCount,
                                submitted = true,
                            )
                        }
                    }
                    is ApiResult.HttpError -> prev.copy(
                        isSubmitting = false,
                        submitError = "Erro ${result.code}: ${result.message}",
                    )
                    ApiResult.Offline -> prev.copy(
                        isSubmitting = false,
                        submitError = "Sem conexão. Verifique a rede.",
                    )
                    is ApiResult.Unknown -> prev.copy(
                        isSubmitting = false,
                        submitError = "Falha inesperada: ${prev.submitError ?: result.cause.message.orEmpty()}",
                    )
                }
            }
        }
    }

    /**
     * Pads the error list to the number of children before writing. mergeWith keeps any message
     * already present for a field and takes the new one only where the old one is null.
     */
    private fun setKidErrors(index: Int, errors: CriancaErrors) {
        _uiState.update {
            val list = it.criancaErrors.padTo(it.criancas.size, CriancaErrors())
            if (index in list.indices) list[index] = list[index].mergeWith(errors)
            it.copy(criancaErrors = list)
        }
    }

    // ------------------------------------------------------------------
    // Validação
    // ------------------------------------------------------------------

    private fun validateRespIdentidade(form: ResponsavelForm): ResponsavelErrors {
        // The birth date is valid only when toIsoDate accepts it, which requires exactly 8 digits
        // that form a real calendar date.
        val nome = if (form.nome.isBlank()) "Informe o nome completo." else null
        val sexo = if (form.sexo == null) "Selecione o sexo." else null
        val dob = if (toIsoDate(form.dobDigits) == null) "Data inválida (dd/MM/yyyy)." else null
        return ResponsavelErrors(nome, dob, sexo)
    }

    /**
     * The phone check compares the length of the telefone string with the minimum for the selected
     * pais.
     */
    private fun validateRespContato(form: ResponsavelForm): ResponsavelErrors {
        // Valida apenas telefone e e-mail; o DDI nao entra na validacao.
        val tel = if (form.telefone.length < form.pais.minPhoneDigits) {
            "Telefone incompleto."
        } else null
        // A blank e-mail and a malformed e-mail get different messages, and the format is checked
        // only when the field is not blank.
        val email = when {
            form.email.isBlank() -> "Informe o e-mail."
            !EMAIL_REGEX.matches(form.email) -> "E-mail inválido."
            else -> null
        }
        return ResponsavelErrors(telefone = tel, email = email)
    }

    /**
     * Age limits from the config are checked only after the date parses. A null minimum or maximum
     * means no limit on that side.
     */
    private fun validateKidIdentidade(form: CriancaForm, cfg: PublicConfig): CriancaErrors {
        val nome = if (form.nome.isBlank()) "Informe o nome completo." else null
        val dobIso = toIsoDate(form.dobDigits)
        val dob = if (dobIso == null) {
            "Data inválida (dd/MM/yyyy)."
        } else {
            val age = calcAge(dobIso)
            when {
                // The limits are inclusive. With idadeMinimaKids 3, a child aged 3 passes and a
                // child aged 2 fails.
                cfg.idadeMinimaKids != null && age < cfg.idadeMinimaKids ->
                    "Idade mínima é ${cfg.idadeMinimaKids} ano(s)."
                cfg.idadeMaximaKids != null && age > cfg.idadeMaximaKids ->
                    "Idade máxima é ${cfg.idadeMaximaKids} ano(s)."
                else -> null
            }
        }
        val sexo = if (form.sexo == null) "Selecione o sexo." else null
        return CriancaErrors(nome = nome, dob = dob, sexo = sexo)
    }

    /**
     * CPF and address are required only through the config flags. A CPF shorter than 11 characters
     * fails, and numero is never required.
     */
    private fun validateKidExtras(form: CriancaForm, cfg: PublicConfig): CriancaErrors {
        val cpf = if (cfg.cpfObrigatorioCadastroKids && form.cpf.length < 11) {
            "CPF é obrigatório (11 dígitos)."
        } else null
        val cep = if (cfg.enderecoKidsObrigatorio && form.cep.isBlank()) "CEP obrigatório." else null
        val logr = if (cfg.enderecoKidsObrigatorio && form.logradouro.isBlank()) "Logradouro obrigatório." else null
        return CriancaErrors(cpf = cpf, cep = cep, logradouro = logr)
    }

    /**
     * Image use is required only when the term says usoImagemObrigatorio. Acceptance of the term
     * itself is always required.
     */
    private fun validateTermo(termoAceito: Boolean, usoImagem: Boolean, bundle: PublicConfigBundle): TermoErrors {
        val aceite = if (!termoAceito) "É preciso aceitar o termo de consentimento." else null
        val img = if (bundle.termo.usoImagemObrigatorio && !usoImagem) "Esta igreja exige autorização de uso de imagem." else null
        return TermoErrors(termoAceito = aceite, usoImagem = img)
    }

    // ------------------------------------------------------------------
    // DTO builder
    // ------------------------------------------------------------------

    private fun buildDto(
        state: RegisterUiState,
        bundle: PublicConfigBundle,
        oi: String,
        impressoraId: Int,
    ): UnifiedCheckinDto {
        // Names are trimmed, and blank optional fields become null so they are sent as missing
        // rather than as empty strings.
        val resp = state.responsavel
        val responsavel = UnifiedCheckinPersonDto(
            nome = resp.nome.trim(),
            dataNascimento = toIsoDateTime(resp.dobDigits)!!,
            sexo = resp.sexo!!.apiValue,
            ddi = normalizeDdi(resp.ddi),
            telefone = formatTelefone(resp.telefone),
            email = resp.email.ifBlank { null },
            endereco = enderecoOrNull(resp.cep, resp.logradouro, resp.numero),
            fotoId = resp.fotoId,
        )
        // Children carry extra fields the guardian does not: cpf, allergies, observation and
        // special needs. Allergies and food restrictions are sent together in the one alergias
        // field.
        val criancas = state.criancas.map { c ->
            UnifiedCheckinPersonDto(
                nome = c.nome.trim(),
                dataNascimento = toIsoDateTime(c.dobDigits)!!,
                sexo = c.sexo!!.apiValue,
                cpf = c.cpf.ifBlank { null },
                alergias = mergeNonBlank(c.alergias, c.restricoesAlimentares),
                observacao = c.observacao,
                necessidadesEspeciais = c.necessidadesEspeciais,
                endereco = enderecoOrNull(c.cep, c.logradouro, c.numero),
                fotoId = c.fotoId,
            )
        }
        // The term fields are copied from the loaded bundle, and the user's choice is sent as "1"
        // or "0".
        val termo = bundle.termo
        // Both habilitoUsoImagem fields carry "1" or "0" from the same checkbox.
        return UnifiedCheckinDto(
            oi = oi,
            origem = RegistrationOrigin.APP_KIDS_FAMILIA.raw,
            impressoraId = impressoraId,
            responsavel = responsavel,
            criancas = criancas,
            consentimento = ConsentDto(
                habilitoUsoImagem = if (state.usoImagem) "1" else "0",
                termoConsentimento = TermoConsentimentoDto(
                    id = termo.id,
                    oi = OiValueDto(value = oi),
                    descricao = termo.descricao,
                    instrucoes = termo.instrucoes,
                    termo = termo.termo,
                    tipo = termo.tipo,
                    habilitoUsoImagem = if (state.usoImagem) "1" else "0",
                    usoImagemObrigatorio = termo.usoImagemObrigatorio,
                ),
            ),
        )
    }

    /**
     * Joins the non-blank parts with " | ". For example, "x" and "" give "x", "x" and "y" give "x
     * | y", and two blank parts give an empty string.
     */
    private fun mergeNonBlank(vararg parts: String): String =
        parts.filter { it.isNotBlank() }.joinToString(" | ")

    /** DDI deve vir com `+`; se vier só digitos acrescenta o prefixo. Em branco, omite. */
    private fun normalizeDdi(ddi: String): String? {
        // Examples: " 55 " becomes "+55", "+351" stays as it is, and a blank value becomes null.
        val trimmed = ddi.trim()
        return when {
            trimmed.isBlank() -> null
            trimmed.startsWith("+") -> trimmed
            else -> "+$trimmed"
        }
    }

    /** Máscara `(XX) NNNN-NNNN` ou `(XX) NNNNN-NNNN` conforme a quantidade de digitos. */
    private fun formatTelefone(raw: String): String? {
        // Non-digits are dropped before the mask is applied. For example, "11987654321" becomes
        // "(11) 98765-4321" and "1134567890" becomes "(11) 3456-7890".
        val digits = raw.filter { it.isDigit() }
        if (digits.isBlank()) return null
        // Lengths other than 10 or 11 return the raw input unchanged, not the filtered digits.
        return when (digits.length) {
            10 -> "(${digits.substring(0, 2)}) ${digits.substring(2, 6)}-${digits.substring(6)}"
            11 -> "(${digits.substring(0, 2)}) ${digits.substring(2, 7)}-${digits.substring(7)}"
            else -> raw // formato fora do padrao — passa como esta
        }
    }

    /**
     * Returns null only when all three fields are blank. Otherwise each blank field is sent as
     * null on its own.
     */
    private fun enderecoOrNull(cep: String, logradouro: String, numero: String): EnderecoDto? {
        if (cep.isBlank() && logradouro.isBlank() && numero.isBlank()) return null
        return EnderecoDto(
            cep = cep.ifBlank { null },
            logradouro = logradouro.ifBlank { null },
            numero = numero.ifBlank { null },
        )
    }

    /**
     * Checks the length, the month range, the year range from 1900 to 2100, and the real number of
     * days in that month. For example, "29022023" fails because February of that year has 28 days,
     * and "15031990" gives "1990-03-15".
     */
    private fun toIsoDate(ddMMyyyy: String): String? {
        if (ddMMyyyy.length != 8) return null
        val dd = ddMMyyyy.substring(0, 2).toIntOrNull() ?: return null
        val mm = ddMMyyyy.substring(2, 4).toIntOrNull() ?: return null
        val yyyy = ddMMyyyy.substring(4, 8).toIntOrNull() ?: return null
        if (mm !in 1..12 || yyyy !in 1900..2100) return null
        if (dd !in 1..YearMonth.of(yyyy, mm).lengthOfMonth()) return null
        return "%04d-%02d-%02d".format(yyyy, mm, dd)
    }

    /**
     * The time part is always the fixed "T03:00:00.000Z", so only the date varies.
     */
    private fun toIsoDateTime(ddMMyyyy: String): String? {
        val date = toIsoDate(ddMMyyyy) ?: return null
        return date + "T03:00:00.000Z"
    }

    /**
     * Expects the yyyy-MM-dd string from toIsoDate and compares it with the device's current date.
     * One year is subtracted when the birthday has not yet come this year, so born 20 May, on 19
     * May 14 years later, gives age 13.
     */
    private fun calcAge(iso: String): Int {
        val parts = iso.split("-")
        val y = parts[0].toInt()
        val m = parts[1].toInt()
        val d = parts[2].toInt()
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - y
        // Calendar.MONTH is zero-based, so 1 is added to compare it with the 1-based month parsed
        // from the string.
        val cm = today.get(Calendar.MONTH) + 1
        val cd = today.get(Calendar.DAY_OF_MONTH)
        if (cm < m || (cm == m && cd < d)) age--
        return age
    }

    /**
     * Supplies the prefill values and takes every other dependency from ServiceLocator. It returns
     * a RegisterViewModel whatever class is requested.
     */
    class Factory(
        private val prefillPhone: String?,
        private val prefillDob: String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RegisterViewModel(
                sessionStore = ServiceLocator.sessionStore,
                loadConfig = ServiceLocator.loadPublicConfigUseCase,
                submitCheckin = ServiceLocator.registerUnifiedCheckinUseCase,
                uploadFoto = ServiceLocator.uploadFotoUseCase,
                printProgress = ServiceLocator.printProgressHolder,
                prefillPhone = prefillPhone,
                prefillDob = prefillDob,
            ) as T
    }

    private companion object {
        private val EMAIL_REGEX = Regex("^[\\w.+-]+@[\\w-]+\\.[\\w.-]+$")
        /**
         * The long message is shown when the config load fails, and the short one when a submit
         * fails for the same reason.
         */
        private const val MSG_NO_CONFIG =
            "Totem sem OI/impressora configurados. Acesse Configurações da impressora."
        private const val MSG_NO_CONFIG_SHORT = "Totem sem OI/impressora configurados."
    }
}

/**
 * Clears an error only when its own field changed. The phone error is also cleared when pais
 * changes, because the minimum length depends on it.
 */
internal fun ResponsavelErrors.clearedFor(old: ResponsavelForm, form: ResponsavelForm): ResponsavelErrors = copy(
        nome = if (old.nome != form.nome) null else this.nome,
        dob = if (old.dobDigits != form.dobDigits) null else this.dob,
        sexo = if (old.sexo != form.sexo) null else this.sexo,
        telefone = if (old.telefone != form.telefone || old.pais != form.pais) null else this.telefone,
        email = if (old.email != form.email) null else this.email
    )

/**
 * Only the six validated fields are covered, and edits to other child fields keep all current
 * errors.
 */
internal fun CriancaErrors.clearedFor(old: CriancaForm, form: CriancaForm): CriancaErrors = copy(
        nome = if (old.nome != form.nome) null else this.nome,
        dob = if (old.dobDigits != form.dobDigits) null else this.dob,
        sexo = if (old.sexo != form.sexo) null else this.sexo,
        cpf = if (old.cpf != form.cpf) null else this.cpf,
        cep = if (old.cep != form.cep) null else this.cep,
        logradouro = if (old.logradouro != form.logradouro) null else this.logradouro
    )

/**
 * Replaces all three identity fields, including setting to null those that now pass, and leaves
 * the contact errors as they are.
 */
internal fun ResponsavelErrors.mergeFromIdentidade(other: ResponsavelErrors): ResponsavelErrors =
    copy(nome = other.nome, dob = other.dob, sexo = other.sexo)

/**
 * Replaces only telefone and email, and leaves the identity errors untouched.
 */
internal fun ResponsavelErrors.mergeFromContato(other: ResponsavelErrors): ResponsavelErrors =
    copy(telefone = other.telefone, email = other.email)

/**
 * Takes the first non-null message for each field, with the receiver winning. This joins
 * validators that fill separate fields.
 */
internal fun ResponsavelErrors.mergeWith(other: ResponsavelErrors): ResponsavelErrors = ResponsavelErrors(
        nome = this.nome ?: other.nome,
        dob = this.dob ?: other.dob,
        sexo = this.sexo ?: other.sexo,
        telefone = this.telefone ?: other.telefone,
        email = this.email ?: other.email
    )

/**
 * Same first-non-null rule as for the guardian. In setKidErrors this means an earlier message is
 * not replaced by a later one for the same field.
 */
internal fun CriancaErrors.mergeWith(other: CriancaErrors): CriancaErrors = CriancaErrors(
        nome = this.nome ?: other.nome,
        dob = this.dob ?: other.dob,
        sexo = this.sexo ?: other.sexo,
        cpf = this.cpf ?: other.cpf,
        cep = this.cep ?: other.cep,
        logradouro = this.logradouro ?: other.logradouro
    )

/** Completa a lista com [fill] até atingir [size] itens. */
internal fun <T> List<T>.padTo(size: Int, fill: T): MutableList<T> {
    // Always works on a new mutable copy, so the list in the current state is never changed in
    // place. A list that is already long enough is copied without changes.
    val list = toMutableList()
    while (list.size < size) {
        list.add(fill)
    }
    return list
}
