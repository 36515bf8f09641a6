/*
 * Tracks one USB device whose vendorId matches the configured value and publishes it, together
 * with whether the app may use it, through two StateFlows. start() registers a broadcast receiver
 * for attach, detach and permission-result actions, then scans devices already connected; stop()
 * unregisters it. requestPermissionIfNeeded() gets its answer back as a broadcast to that same
 * receiver, so the answer only updates state while the monitor is started. handleUsbAttachIntent()
 * lets a caller pass an attach intent in directly.
 */
package br.com.drarenex.totem.data.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Monitora dispositivos USB conectados do fabricante configurado (por padrão, Brother)
 * e expõe o device e o estado de permissão.
 */
class UsbDeviceMonitor(
    private val context: Context,
    private val vendorId: Int = BROTHER_VENDOR_ID
) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    private val _attachedDevice = MutableStateFlow<UsbDevice?>(null)
    val attachedDevice: StateFlow<UsbDevice?> = _attachedDevice.asStateFlow()

    private val _hasPermission = MutableStateFlow(false)
    val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    /**
     * Non-null exactly while started; start() and stop() use it as the started flag.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Inicia o monitoramento via broadcast.
     * - ATTACHED: registra o device e o estado de permissão
     * - DETACHED: limpa estado
     */
    fun start() {
        // Calling start() a second time returns here, so the receiver is never registered twice.
        if (receiver != null) return

        val br = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        val device = getDeviceCompat(intent) ?: return
                        if (device.vendorId == vendorId) {
                            logDevice("attached(broadcast)", device)
                            _attachedDevice.value = device
                            // Permission is read from UsbManager rather than assumed, since an
                            // attached device may not yet be granted.
                            _hasPermission.value = usbManager.hasPermission(device)
                        }
                    }

                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        val device = getDeviceCompat(intent) ?: return
                        // Any detach with the configured vendorId clears both flows, without
                        // comparing against the stored device.
                        if (device.vendorId == vendorId) {
                            _attachedDevice.value = null
                            _hasPermission.value = false
                        }
                    }

                    ACTION_USB_PERMISSION -> {
                        val device = getDeviceCompat(intent)
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        if (device != null && device.vendorId == vendorId) {
                            // A denial sets the flag false but keeps the stored device; a grant
                            // also stores the device from the intent.
                            _hasPermission.value = granted
                            if (granted) _attachedDevice.value = device
                        }
                    }
                }
            }
        }

        receiver = br

        val f = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }

        // Receiver não exportado.
        ContextCompat.registerReceiver(
            context,
            br,
            f,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Scanning after registration picks up devices that were already connected when start()
        // ran.
        scanCurrentDevices()
    }

    fun stop() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    fun requestPermissionIfNeeded() {
        // With no stored device there is nothing to ask for, so this returns without any request.
        val device = _attachedDevice.value ?: return
        if (usbManager.hasPermission(device)) {
            _hasPermission.value = true
            return
        }

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later require the mutability flag to be set explicitly on a
            // PendingIntent. Mutable, so the system can add the device and grant extras.
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }

        // The explicit package lets the broadcast reach the non-exported receiver from start();
        // its action must match ACTION_USB_PERMISSION in the filter.
        val pi = PendingIntent.getBroadcast(
            context, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            flags
        )

        // The answer arrives later as an ACTION_USB_PERMISSION broadcast, handled in start()'s
        // receiver.
        usbManager.requestPermission(device, pi)
    }

    val device: UsbDevice?
        get() = _attachedDevice.value

    /** Trata um intent USB_DEVICE_ATTACHED; o device é marcado como permitido. */
    fun handleUsbAttachIntent(intent: Intent) {
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        } ?: return

        if (device.vendorId != vendorId) return

        _attachedDevice.value = device
        // Sets permission true directly instead of querying UsbManager, unlike the broadcast and
        // scan paths.
        _hasPermission.value = true
    }

    private fun scanCurrentDevices() {
        // Loga todos os devices conectados
        for (dev in usbManager.deviceList.values) {
            logDevice("scan", dev)
        }

        // Usa o primeiro device com o vendorId configurado
        val dev = usbManager.deviceList.values.firstOrNull { it.vendorId == vendorId } ?: return
        logDevice("attached(scan)", dev)
        _attachedDevice.value = dev
        _hasPermission.value = usbManager.hasPermission(dev)
    }

    private fun logDevice(stage: String, dev: UsbDevice) {
        val pn = dev.productName
        // These getters may throw, so a failure is logged as null instead of aborting the log
        // line.
        val mn = runCatching { dev.manufacturerName }.getOrNull()
        val sn = runCatching { dev.serialNumber }.getOrNull()
        // %04X pads to four upper-case hex digits, so for example vendorId 1234 logs as
        // vid=0x04D2.
        Log.i(
            TAG,
            "USB[$stage] productName='${pn}' manufacturer='${mn}' serial='${sn}' " +
                "vid=0x${"%04X".format(dev.vendorId)} pid=0x${"%04X".format(dev.productId)} " +
                "deviceClass=${dev.deviceClass} interfaces=${dev.interfaceCount}"
        )
    }

    private fun getDeviceCompat(intent: Intent): UsbDevice? {
        // API 33 added the typed getParcelableExtra; older versions use the deprecated untyped
        // call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }

    companion object {
        private const val TAG = "UsbDeviceMonitor"
        const val BROTHER_VENDOR_ID = 0x04F9
        /**
         * Shared by the IntentFilter and the PendingIntent; both must use this exact string.
         */
        private const val ACTION_USB_PERMISSION = "br.com.drarenex.totem.USB_PERMISSION"
    }
}
