/*
 * Pins when PrintProgressState.finished turns true: expected must be above zero, and printed plus
 * failed must reach it.
 */
package br.com.drarenex.totem.flow

import br.com.drarenex.totem.ui.flow.PrintProgressState
import org.junit.Assert.assertEquals
import org.junit.Test

class PrintProgressStateTest {

    @Test
    fun finishedOnceEveryExpectedLabelPrintedOrFailed() {
        // For example, 3 expected with 1 printed and 1 failed is not finished; 2 expected with 3
        // printed is finished; 0 expected never is.
        assertEquals(
            listOf(false, false, false, true, true, true),
            listOf(
                PrintProgressState(),
                PrintProgressState(expected = 0, printed = 1),
                PrintProgressState(expected = 3, printed = 1, failed = 1),
                PrintProgressState(expected = 3, printed = 2, failed = 1),
                PrintProgressState(expected = 2, failed = 2),
                PrintProgressState(expected = 2, printed = 3),
            ).map { it.finished },
        )
    }
}
