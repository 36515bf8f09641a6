package br.com.drarenex.totem.ui.register

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun capturePhoto(
    frame: Bitmap?,
    capturedJpeg: MutableState<ByteArray?>,
    isCapturing: MutableState<Boolean>,
) {
    runCatching {
        val bitmap = requireNotNull(frame) { "Preview ainda não disponível" }
        withContext(Dispatchers.IO) { frameToJpeg(bitmap) }
    }.onSuccess { bytes ->
        capturedJpeg.value = bytes
    }.onFailure { error ->
        Log.e("PhotoCapture", "Falha ao capturar", error)
    }
    // Cleared after both success and failure, because runCatching keeps the error instead of
    // throwing; a missing frame ends here too.
    isCapturing.value = false
}
