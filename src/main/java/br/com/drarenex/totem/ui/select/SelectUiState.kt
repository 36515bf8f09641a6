/*
 * Immutable snapshot of a selection screen: listed CriancaItem entries, chosen ids, and submission
 * and message flags.
 */
package br.com.drarenex.totem.ui.select

/**
 * Every field has a default, so SelectUiState() is idle with nothing selected; updates come
 * through copy().
 */
data class SelectUiState(
    val responsavelNome: String = "",
    val responsavelFotoUrl: String? = null,
    val criancas: List<CriancaItem> = emptyList(),
    val selectedIds: Set<Long> = emptySet(),
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val submitted: Boolean = false,
    val expectedLabels: Int = 0,
    val failuresMessage: String? = null,
    val pendingFeedbackNavigation: Boolean = false
)
