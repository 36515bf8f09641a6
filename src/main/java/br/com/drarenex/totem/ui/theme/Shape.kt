package br.com.drarenex.totem.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/** Formas compartilhadas pelos componentes MyKids. */
object MyKidsShapes {
    /** Cantos 100% arredondados (botões "pílula"). */
    val pill = RoundedCornerShape(percent = 50)
}
