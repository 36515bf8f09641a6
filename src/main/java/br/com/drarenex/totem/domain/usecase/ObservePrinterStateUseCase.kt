package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.PrinterState
import kotlinx.coroutines.flow.StateFlow

/** A UI observa só o estado da impressora, sem conhecer o driver. */
class ObservePrinterStateUseCase(private val driver: PrinterDriver) {
    /**
     * Returns the driver's own StateFlow, so new collectors get its current state at once.
     */
    operator fun invoke(): StateFlow<PrinterState> = driver.state
}
