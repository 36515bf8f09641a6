package br.com.drarenex.totem.ui.register

import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Abre a câmera do sistema ([ActivityResultContracts.TakePicturePreview]) assim que entra na
 * composição e entrega o JPEG do quadro capturado em [onCaptured]. Câmera cancelada ou falha na
 * conversão chamam [onCancel].
 */
@Composable
internal fun PhotoCapture(
    onCaptured: (ByteArray) -> Unit,
    onCancel: () -> Unit,
) {
    val capturedJpeg = remember { mutableStateOf<ByteArray?>(null) }
    // Saveable, so a recreated activity does not open the camera a second time.
    val isCapturing = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { frame ->
        scope.launch {
            capturePhoto(frame, capturedJpeg, isCapturing)
            val bytes = capturedJpeg.value
            capturedJpeg.value = null
            if (bytes != null) onCaptured(bytes) else onCancel()
        }
    }
    LaunchedEffect(Unit) {
        if (!isCapturing.value) {
            isCapturing.value = true
            launcher.launch(null)
        }
    }
}

/** Comprime o quadro capturado em JPEG. */
internal fun frameToJpeg(frame: Bitmap): ByteArray =
    ByteArrayOutputStream().use { out ->
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }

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
