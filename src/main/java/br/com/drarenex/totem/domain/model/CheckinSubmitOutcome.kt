/*
 * Counts successful check-ins and lists every failure; hasFailures is true whenever one failure
 * exists, whatever successCount is.
 */
package br.com.drarenex.totem.domain.model

data class CheckinSubmitOutcome(
    val successCount: Int,
    val failures: List<CheckinFailure>
) {
    val hasFailures: Boolean get() = failures.isNotEmpty()
}
