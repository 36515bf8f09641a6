/*
 * Print tally; finished needs expected above zero, then printed plus failed reaching it, e.g. 2 +
 * 1 of 3.
 */
package br.com.drarenex.totem.ui.flow

data class PrintProgressState(
    val expected: Int = 0,
    val printed: Int = 0,
    val failed: Int = 0,
    val lastError: String? = null
) {
    val finished: Boolean get() = expected > 0 && (printed + failed >= expected)
}
