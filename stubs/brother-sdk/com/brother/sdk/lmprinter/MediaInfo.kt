// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

import com.brother.sdk.lmprinter.setting.QLPrintSettings

/**
 * Mídia carregada na impressora, em mm. Rolo contínuo: [isHeightInfinite] true e [height_mm] 0.
 * [qlLabelSize_raw] é o código numérico de [qlLabelSize].
 */
class MediaInfo(
    val mediaType: MediaType,
    val width_mm: Int,
    val height_mm: Int,
    val isHeightInfinite: Boolean,
    val qlLabelSize: QLPrintSettings.LabelSize?,
) {
    val qlLabelSize_raw: Int get() = qlLabelSize?.ordinal ?: -1

    enum class MediaType { ContinuousRoll }

    companion object {
        /** O rolo contínuo de 62 mm que a impressora stand-in tem carregado. */
        internal val ROLL_62MM = MediaInfo(MediaType.ContinuousRoll, 62, 0, true, QLPrintSettings.LabelSize.RollW62)
    }
}
