package br.com.drarenex.totem.ui.register

import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Abre a câmera do sistema ([ActivityResultContracts.TakePicturePreview]) assim que entra na
 * composição e entrega em [onCaptured] o JPEG do recorte quadrado escolhido no quadro capturado.
 * Câmera ou recorte cancelados, ou falha na conversão, chamam [onCancel].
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
    // Quadro recebido da câmera, aguardando o recorte quadrado.
    val frame = remember { mutableStateOf<Bitmap?>(null) }
    fun deliver(square: Bitmap?) = scope.launch {
        capturePhoto(square, capturedJpeg, isCapturing)
        val bytes = capturedJpeg.value
        capturedJpeg.value = null
        if (bytes != null) onCaptured(bytes) else onCancel()
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) frame.value = bitmap else deliver(null)
    }
    LaunchedEffect(Unit) {
        if (!isCapturing.value) {
            isCapturing.value = true
            launcher.launch(null)
        }
    }
    frame.value?.let { bitmap ->
        SquareCrop(bitmap, onDone = { square -> frame.value = null; deliver(square) }, onCancel = onCancel)
    }
}

/** Área quadrada com o quadro em "cover"; pinça e arrasto ([CropGestureHandler]) escolhem o recorte. */
@Composable
private fun SquareCrop(frame: Bitmap, onDone: (Bitmap) -> Unit, onCancel: () -> Unit) {
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val side = remember { mutableIntStateOf(0) }
    val image = remember(frame) { frame.asImageBitmap() }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Ajuste a foto") },
        text = {
            Box(
                Modifier.size(280.dp).clipToBounds().onSizeChanged { side.intValue = it.width }
                    .pointerInput(frame, CropGestureHandler(frame.width.toFloat(), frame.height.toFloat(), scale, offset)),
            ) {
                Image(
                    image, "Recorte da foto", contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        scaleX = scale.value; scaleY = scale.value
                        translationX = offset.value.x; translationY = offset.value.y
                    },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onDone(cropSquare(frame, side.intValue, scale.value, offset.value)) }) { Text("Usar foto") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancelar") } },
    )
}

/**
 * O quadrado do quadro visível na área de [side] px: o lado é o menor lado do quadro dividido pelo
 * zoom, e o deslocamento da área (px da tela) é convertido para px do quadro.
 */
internal fun cropSquare(frame: Bitmap, side: Int, scale: Float, offset: Offset): Bitmap {
    val crop = (min(frame.width, frame.height) / scale).toInt().coerceAtLeast(1)
    val toFrame = crop.toFloat() / side.coerceAtLeast(1)
    val left = ((frame.width - crop) / 2f - offset.x * toFrame).toInt().coerceIn(0, frame.width - crop)
    val top = ((frame.height - crop) / 2f - offset.y * toFrame).toInt().coerceIn(0, frame.height - crop)
    return Bitmap.createBitmap(frame, left, top, crop, crop)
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
