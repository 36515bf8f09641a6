/*
 * Immutable state for the identify screen, with its country, typed phone and birth-date digits,
 * error texts and navigation flags; canSearch gates the search.
 */
package br.com.drarenex.totem.ui.identify

import br.com.drarenex.totem.ui.register.Pais

data class IdentifyUiState(
    val pais: Pais = Pais.BR,
    val phoneDigits: String = "",
    val dobDigits: String = "",

    val isSearching: Boolean = false,
    val generalError: String? = null,

    val phoneError: String? = null,
    val dobError: String? = null,

    // eventos de navegação
    val foundReady: Boolean = false,
    val showNotFound: Boolean = false,
    // evento de "sem crianças cadastradas" e nome do responsável
    val showNoChildren: Boolean = false,
    val guardianName: String = ""
) {
    /**
     * False while a search runs; otherwise true only when the phone length is within the country's
     * min..max range and there are exactly 8 birth-date digits.
     */
    val canSearch: Boolean
        get() = !isSearching &&
                phoneDigits.length in pais.minPhoneDigits..pais.maxPhoneDigits &&
                dobDigits.length == 8
}
