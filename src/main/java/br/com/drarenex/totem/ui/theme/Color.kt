package br.com.drarenex.totem.ui.theme

import androidx.compose.ui.graphics.Color

/** Roxo da marca MyKids (fundo do login, títulos da tela de identificação). */
val myKidsPurple = Color(0xFF6A2D8C)

/** Azul de destaque (seleção das crianças no check-in). */
val myKidsBlue = Color(0xFF2F80ED)
