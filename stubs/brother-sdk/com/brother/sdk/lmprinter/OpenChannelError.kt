// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

/** Resultado de abrir um canal: [code] NoError quando o canal abriu. */
class OpenChannelError(
    val code: ErrorCode,
    val errorRecoverySuggestion: String? = null,
) {
    enum class ErrorCode { NoError, InsufficientPermissions, Timeout }
}
