package br.com.drarenex.totem.data.auth

/** Preferências de impressão salvas no [SessionStore]; cada campo é null quando ausente. */
data class PrinterPrefs(
    val oi: String?,
    val impressoraId: Int?,
    val idioma: String?,
    val templateAtivo: String?,
)
