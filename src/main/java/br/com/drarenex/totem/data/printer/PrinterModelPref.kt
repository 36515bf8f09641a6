/*
 * Lists the supported Brother label printer models. Each pairs a display name, which the drivers
 * use when the device reports none, with the SDK model handed to the print executor. Each also
 * tells whether Wi-Fi printing is allowed.
 */
package br.com.drarenex.totem.data.printer

import com.brother.sdk.lmprinter.PrinterModel

/**
 * Modelos de impressora Brother suportados.
 */
enum class PrinterModelPref(
    val displayName: String,
    val sdkModel: PrinterModel,
) {
    QL_810W(
        displayName = "Brother QL-810W",
        sdkModel = PrinterModel.QL_810W,
    ),
    QL_800(
        displayName = "Brother QL-800",
        sdkModel = PrinterModel.QL_800,
    );

    /** Indica se este modelo aceita Wi-Fi como canal de impressão. */
    val supportsWifi: Boolean
        get() = when (this) {
            // The when is exhaustive over the enum, so adding a model without a branch here fails
            // to compile.
            QL_810W -> true
            QL_800 -> false
        }

    companion object {
        /**
         * Matching is a case-insensitive substring test, with or without a hyphen. For example,
         * "Brother QL-810W" gives QL_810W and "ql800" gives QL_800, while a null, blank or
         * unmatched name gives null. The QL-810 check comes first and wins when a name contains
         * both substrings.
         */
        fun fromDeviceName(name: String?): PrinterModelPref? {
            if (name.isNullOrBlank()) return null
            val upper = name.uppercase()
            return when {
                "QL-810" in upper || "QL810" in upper -> QL_810W
                "QL-800" in upper || "QL800" in upper -> QL_800
                else -> null
            }
        }
    }
}
