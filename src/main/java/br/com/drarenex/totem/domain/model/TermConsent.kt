package br.com.drarenex.totem.domain.model

/** Termo de consentimento. */
data class TermConsent(
    val id: Long,
    val descricao: String?,
    /** Instruções do termo (pode ser nulo). */
    val instrucoes: String?,
    /** Texto do termo. */
    val termo: String,
    val tipo: String?,
    /** Indica se a autorização de uso de imagem é obrigatória. */
    val usoImagemObrigatorio: Boolean,
)
