package br.com.drarenex.totem.ui.register

import br.com.drarenex.totem.domain.model.PublicConfigBundle

/**
 * UI state do cadastro. Imutável — cada mudança gera um novo `RegisterUiState`.
 */
data class RegisterUiState(
    // ── Wizard navigation ─────────────────────────────────────────────────
    val step: RegisterStep = RegisterStep.RESP_FOTO,

    // ── Form data ────────────────────────────────────────────────────────
    val responsavel: ResponsavelForm = ResponsavelForm(),
    /** Começa com uma criança em branco. */
    val criancas: List<CriancaForm> = listOf(CriancaForm()),
    /** Índice da criança sendo editada agora (logo `criancas[editingChildIndex]`). */
    val editingChildIndex: Int = 0,
    /** True quando a edição da criança foi aberta a partir da revisão. */
    val editingFromReview: Boolean = false,

    // ── LGPD ──────────────────────────────────────────────────────────────
    val termoAceito: Boolean = false,
    /** Opt-in de uso de imagem. */
    val usoImagem: Boolean = false,

    // ── Operations internas ─────────────────────────────────────────────
    val loadingConfig: Boolean = false,
    val isSubmitting: Boolean = false,
    /** Upload da foto em curso. */
    val isUploadingFoto: Boolean = false,
    val photoError: String? = null,
    /** Quando não-null, indica para quem a captura de foto está aberta. */
    val showPhotoCaptureFor: PhotoTarget? = null,

    /** Indica se a câmera do totem funciona. null = ainda não testou. */
    val cameraAvailable: Boolean? = null,

    // ── Async data ───────────────────────────────────────────────────────
    val bundle: PublicConfigBundle? = null,
    val igrejaLogoBase64: String? = null,
    val configError: String? = null,
    val submitError: String? = null,
    val submitted: Boolean = false,

    /** Quantas etiquetas são esperadas na impressão. */
    val successCount: Int = 0,
    val failureMessage: String? = null,
    val pendingFeedbackNavigation: Boolean = false,
    val responsavelErrors: ResponsavelErrors = ResponsavelErrors(),
    val criancaErrors: List<CriancaErrors> = listOf(CriancaErrors()),
    val termoErrors: TermoErrors = TermoErrors(),
) {
    /** True se o tenant exige pelo menos um campo extra da criança (CPF ou endereço). */
    val needsKidExtras: Boolean
        get() = bundle?.config?.let {
            // Either flag alone is enough to require kid extras. While the bundle or its config is
            // null, such as before loading finishes or after a config error, the elvis yields
            // false, so no extras are asked for. This getter is declared in the body rather than
            // the constructor, so it is recomputed on every read and stays out of equals,
            // hashCode, copy and toString.
            it.cpfObrigatorioCadastroKids || it.enderecoKidsObrigatorio
        } ?: false

    /** False só quando a câmera foi dada como indisponível (cameraAvailable == false). */
    val hasPhotoSteps: Boolean
        get() = cameraAvailable != false
}
