/*
 * Builds a light Material 3 color scheme from the brand purple and blue plus local teal, red and
 * near-black, and wraps content in MaterialTheme with it, so typography and shapes stay at
 * Material defaults.
 */
package br.com.drarenex.totem.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Teal = Color(0xFF19E6BF)
private val ErrorRed = Color(0xFFEA2A5A)
/**
 * Near-black used for text on the teal tertiary and on the white background and surface.
 */
private val Ink = Color(0xFF070B22)

private val TotemColors = lightColorScheme(
    primary = myKidsPurple,
    onPrimary = Color.White,
    secondary = myKidsBlue,
    onSecondary = Color.White,
    tertiary = Teal,
    onTertiary = Ink,
    error = ErrorRed,
    onError = Color.White,
    background = Color.White,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
)

/** Tema do totem: esquema claro com as cores MyKids e as fontes padrão do sistema. */
@Composable
fun TotemTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TotemColors, content = content)
}
