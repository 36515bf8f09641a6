/*
 * Tracks a Brother printer attached over USB and prints to it. start() starts the USB monitor and
 * combines its attached-device and permission flows into NotDetected, Connecting or Ready, which a
 * collector on a background scope writes to state. stop() cancels that collector and resets the
 * state to NotDetected. print() goes ahead only when the current state is Ready; it then opens a
 * USB channel and hands the job to BrotherChannelExecutor with the model's SDK model.
 */
package br.com.drarenex.totem.data.printer

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import br.com.drarenex.totem.data.usb.UsbDeviceMonitor
import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.model.PrinterError
import br.com.drarenex.totem.domain.model.PrinterState
import com.brother.sdk.lmprinter.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Driver USB para impressoras Brother.
 *
 * Esta classe é o **adaptador** entre o conceito de "PrinterDriver" do domínio e a
 * implementação concreta para a família QL via SDK da Brother.
 */
class BrotherUsbPrinterDriver(
    private val context: Context,
    private val model: PrinterModelPref,
    private val usbMonitor: UsbDeviceMonitor = UsbDeviceMonitor(context),
) : PrinterDriver {

    private val _state = MutableStateFlow<PrinterState>(PrinterState.NotDetected)
    override val state: StateFlow<PrinterState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var observeJob: Job? = null

    override fun start() {
        // Makes start() idempotent: while a collector is running, a second call neither restarts
        // the monitor nor launches another collector.
        if (observeJob != null) return
        usbMonitor.start()
        observeJob = combine(usbMonitor.attachedDevice, usbMonitor.hasPermission) { device, hasPerm ->
            when {
                device == null -> PrinterState.NotDetected
                !hasPerm -> {
                    // This side effect sits inside the combine lambda, so the permission request
                    // runs each time the combined flow emits with a device present and no
                    // permission. The state stays Connecting until hasPermission turns true.
                    usbMonitor.requestPermissionIfNeeded()
                    PrinterState.Connecting
                }
                else -> {
                    // A device that reports no product name is shown under the configured model's
                    // display name.
                    val name = device.productName ?: model.displayName
                    // runCatching turns any exception thrown while reading the serial into a null
                    // serial, so the flow still emits Ready instead of failing.
                    val sn = runCatching { device.serialNumber }.getOrNull()
                    PrinterState.Ready(name, sn)
                }
            }
        }
            .onEach { _state.value = it }
            .launchIn(scope)
    }

    override fun stop() {
        observeJob?.cancel()
        observeJob = null
        usbMonitor.stop()
        // Resetting after the cancel means print() sees a non-Ready state and refuses with
        // OFFLINE.
        _state.value = PrinterState.NotDetected
    }

    override fun onUsbAttachIntent(intent: Intent) {
        usbMonitor.handleUsbAttachIntent(intent)
    }

    override suspend fun print(job: PrintJob): PrintResult {
        val current = _state.value
        // Reads a single snapshot of the state. For example, Connecting while permission is
        // pending returns Failure(OFFLINE) with that state in the message.
        if (current !is PrinterState.Ready) {
            return PrintResult.Failure(
                PrinterError.OFFLINE,
                "Impressora não está pronta (estado: $current)",
            )
        }
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // A new channel is created on every print call. The executor receives "USB" as the label
        // for this channel.
        val channel = Channel.newUsbChannel(usb)
        return BrotherChannelExecutor.execute(
            context,
            channel,
            job,
            "USB",
            model.sdkModel,
        )
    }
}
