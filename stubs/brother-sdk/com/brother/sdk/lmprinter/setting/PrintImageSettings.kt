// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter.setting

/** Como o bitmap é posicionado na etiqueta. */
interface PrintImageSettings {
    var scaleMode: ScaleMode
    var printOrientation: Orientation
    var hAlignment: HorizontalAlignment
    var vAlignment: VerticalAlignment

    enum class ScaleMode { FitPageAspect }
    enum class Orientation { Portrait }
    enum class HorizontalAlignment { Left }
    enum class VerticalAlignment { Top }
}
