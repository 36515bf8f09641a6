package br.com.drarenex.totem.domain.model

/**
 * Agregado público da igreja: configurações, termo e dados da igreja.
 */
data class PublicConfigBundle(
    val config: PublicConfig,
    val termo: TermConsent,
    val church: Church,
)
