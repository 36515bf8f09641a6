/*
 * Printer drivers publish their state as a StateFlow, are started and stopped by the caller, and
 * suspend in print until a PrintResult is ready; USB attach intents are ignored unless a driver
 * overrides onUsbAttachIntent.
 */
package br.com.drarenex.totem.domain.driver

import android.content.Intent
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.model.PrinterState
import kotlinx.coroutines.flow.StateFlow

interface PrinterDriver {
    val state: StateFlow<PrinterState>

    fun start()
    fun stop()

    /** trata um intent USB_DEVICE_ATTACHED */
    fun onUsbAttachIntent(intent: Intent) {}

    suspend fun print(job: PrintJob): PrintResult
}
