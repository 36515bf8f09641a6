/*
 * Turns label HTML plus substitution variables into a Bitmap sized by a LabelSpec, and separately
 * draws a test label.
 */
package br.com.drarenex.totem.domain.render

import android.graphics.Bitmap

import br.com.drarenex.totem.domain.model.LabelSpec

interface LabelRenderer {
    suspend fun renderFromHtml(
        html: String,
        variables: Map<String, String>,
        spec: LabelSpec
    ): Bitmap

    fun renderTestLabel(spec: LabelSpec, title: String, timestamp: String, qrPayload: String, deviceId: String): Bitmap
}
