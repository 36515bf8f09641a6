// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter.setting

import com.brother.sdk.lmprinter.PrinterModel

/** Ajustes de impressão da família QL para o [model] informado. */
class QLPrintSettings(model: PrinterModel) : PrintImageSettings {
    var labelSize: LabelSize = LabelSize.RollW62
    var autoCut: Boolean = false
    var cutAtEnd: Boolean = false
    var numCopies: Int = 1
    var workPath: String? = null
    override var scaleMode: PrintImageSettings.ScaleMode = PrintImageSettings.ScaleMode.FitPageAspect
    override var printOrientation: PrintImageSettings.Orientation = PrintImageSettings.Orientation.Portrait
    override var hAlignment: PrintImageSettings.HorizontalAlignment = PrintImageSettings.HorizontalAlignment.Left
    override var vAlignment: PrintImageSettings.VerticalAlignment = PrintImageSettings.VerticalAlignment.Top

    /** Tamanhos de mídia QL; RollW62 é o rolo contínuo de 62 mm. */
    enum class LabelSize { RollW62 }
}
