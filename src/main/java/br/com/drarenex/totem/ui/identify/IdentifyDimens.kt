package br.com.drarenex.totem.ui.identify

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Dimensões da tela de identificação.
 */
private class IdentifyDimens(
    val heroMaxHeight: Dp,
    val heroTopPadding: Dp,
    val welcomeFontSize: TextUnit,
    val welcomeLineHeight: TextUnit,
    val subtitleFontSize: TextUnit,
    val gapHeroToCard: Dp,
    val gapCardToHint: Dp,
    val bottomPadding: Dp,
    val contentPaddingH: Dp,
    val cardPaddingV: Dp,
    val cardTitleFontSize: TextUnit,
    val cardTitleLineHeight: TextUnit,
    val paisWidth: Dp,
    val gapAfterSubtitle: Dp,
    val gapBetweenFieldBlocks: Dp,
    val gapBeforeSearch: Dp,
    val showHeroSubtitle: Boolean,
)
