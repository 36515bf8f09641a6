/*
 * Maps each PrinterError to the Portuguese text that the print test screen shows in its snackbar
 * after a failed print.
 */
package br.com.drarenex.totem.ui.printtest

import br.com.drarenex.totem.domain.model.PrinterError

/**
 * Mensagens amigáveis em PT-BR para os erros da impressora.
 */
fun PrinterError.toPtBrMessage(): String = when (this) {
    // The when is used as an expression with no else branch, so the compiler requires every
    // PrinterError value to be listed here; a new value needs its own message.
    PrinterError.USB_PERMISSION_DENIED -> "Permissão USB negada. Reconecte a impressora."
    PrinterError.COVER_OPEN -> "Tampa da impressora aberta. Feche para continuar."
    PrinterError.OUT_OF_PAPER -> "Rolo de etiquetas acabou. Substitua o DK-2205."
    PrinterError.PAPER_JAM -> "Papel preso. Verifique a impressora."
    PrinterError.OFFLINE -> "Impressora offline ou desconectada."
    PrinterError.UNSUPPORTED_MODEL -> "Impressora conectada não é compatível (suportado: QL-810W / QL-800)."
    PrinterError.SDK_NOT_INSTALLED -> "SDK Brother não instalado. Adicione o AAR em app/libs/."
    PrinterError.UNKNOWN -> "Falha desconhecida. Tente novamente."
}
