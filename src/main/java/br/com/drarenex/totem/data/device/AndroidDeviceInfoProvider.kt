package br.com.drarenex.totem.data.device

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import br.com.drarenex.totem.domain.device.DeviceInfoProvider

/** Reads the Android ID, falling back to "unknown" when it is unavailable. */
@SuppressLint("HardwareIds")
class AndroidDeviceInfoProvider(private val context: Context) : DeviceInfoProvider {
    /**
     * Read once per instance and cached. Every device whose ID is unavailable reports the same
     * "unknown".
     */
    override val deviceId: String by lazy {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }
}
