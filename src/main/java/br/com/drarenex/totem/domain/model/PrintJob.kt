package br.com.drarenex.totem.domain.model

import android.graphics.Bitmap

/**
 * Imagem que deve ser impressa + quantas cópias e qual tamanho físico usar.
 */
data class PrintJob(
    val bitmap: Bitmap,
    val spec: LabelSpec,
    val copies: Int = 1,
    /** Pula o pós-processamento do bitmap. */
    val skipPostProcessing: Boolean = false,
)
