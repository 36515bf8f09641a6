/*
 * Draws a circular, clickable avatar whose content depends on decoded local bytes, a loading flag
 * and whether a url is present. The url only changes the background colour and is never loaded as
 * an image here. The bytes are decoded once per array and reused across recompositions. Taps call
 * onPickPhoto only while not loading, and a corner camera badge is stacked over the content
 * whenever loading is false.
 */
package br.com.drarenex.totem.ui.register

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Avatar circular clicável: mostra a foto local, um indicador de carregamento
// ou o ícone de câmera.
@Composable
fun AvatarUploader(
    url: String?,
    loading: Boolean,
    onPickPhoto: () -> Unit,
    modifier: Modifier = Modifier,
    bytes: ByteArray? = null,
    size: Dp = 200.dp,
) {
    // Preview local da foto se houver bytes
    val localPreview = remember(bytes) {
        // Keyed on bytes, so decoding reruns only when a different array (by reference) or null is
        // passed; changing the same array in place does not re-decode.
        bytes?.let {
            // decodeByteArray returns null for data it cannot decode, so bad bytes leave
            // localPreview null and the avatar falls back to the spinner or camera icon.
            BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()?.let { bmp ->
                BitmapPainter(bmp)
            }
        }
    }

    // Taps are disabled while loading, so onPickPhoto cannot fire again until loading turns false.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                if (localPreview != null || url != null) MaterialTheme.colorScheme.primaryContainer
                else Color(0xFFD9D9D9) // cinza claro
            )
            .clickable(enabled = !loading, onClick = onPickPhoto),
        contentAlignment = Alignment.Center,
    ) {
        // Foto
        if (localPreview != null) {
            // Crop fills the whole circle and trims whatever a non-square photo has beyond it.
            Image(
                painter = localPreview,
                contentDescription = "Foto",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else if (loading) {
            // Shown only when there is no preview; with a preview the overlay spinner below is
            // used instead. At the default 200.dp it is 60.dp wide.
            CircularProgressIndicator(
                modifier = Modifier.size(size * 0.3f),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 4.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.PhotoCamera,
                contentDescription = "Tirar foto",
                modifier = Modifier.size(size * 0.3f),
                tint = Color.White
            )
        }

        // Badge central/overlay se houver foto e carregando
        if (loading && localPreview != null) {
            // Declared after the photo, so in the Box it is drawn on top of the image.
            CircularProgressIndicator(
                modifier = Modifier.size(size * 0.3f),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 4.dp
            )
        }
        
        // Badge câmera canto
        if (!loading) {
            // The badge is 30% of size (60.dp at 200.dp), aligned to the bottom-end of the circle.
            Box(
                modifier = Modifier
                    .size(size * 0.30f)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .align(Alignment.BottomEnd),
                contentAlignment = Alignment.Center
            ) {
                // At 18% of size (36.dp at 200.dp) the icon leaves a margin inside the 30% badge.
                Icon(
                    imageVector = Icons.Default.PhotoCamera,
                    contentDescription = "Trocar foto",
                    modifier = Modifier.size(size * 0.18f),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}
