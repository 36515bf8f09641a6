// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

/** Modelos de impressora que o app seleciona. */
enum class PrinterModel { QL_810W, QL_800 }
