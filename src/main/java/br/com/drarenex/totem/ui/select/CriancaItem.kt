/*
 * Pairs a Crianca with an optional disabled reason and age in years, both null by default.
 */
package br.com.drarenex.totem.ui.select

import br.com.drarenex.totem.domain.model.Crianca

data class CriancaItem(
    val crianca: Crianca,
    val disabledReason: String? = null,
    val ageYears: Int? = null,
)
