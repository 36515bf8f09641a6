/*
 * Draws the logo drawable as a square image, 120 dp by default, applying that size after the
 * caller's modifier and giving it a fixed content description.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.drarenex.totem.R

@Composable
fun MyKidsLogo(modifier: Modifier = Modifier, size: Dp = 120.dp) {
    Image(
        painter = painterResource(R.drawable.logo_mykids),
        contentDescription = "DrareNex",
        modifier = modifier.size(size),
    )
}
