/*
 * Centers the "powered by" image, fixed at 40dp tall, across the full available width. The
 * caller's modifier decides where the footer sits.
 */
package br.com.drarenex.totem.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import br.com.drarenex.totem.R

/**
 * Rodapé "powered by mykids", centralizado na largura disponível.
 */
@Composable
fun PoweredBy(modifier: Modifier = Modifier) {
    // fillMaxWidth is appended to the caller's modifier, so Center alignment centers the image
    // across the whole width and not just within the image's own size.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(id = R.drawable.logo_mykids_powered_by),
            contentDescription = "Powered by mykids",
            modifier = Modifier.height(40.dp),
        )
    }
}
