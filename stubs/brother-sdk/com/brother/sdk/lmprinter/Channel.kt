// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

import android.hardware.usb.UsbManager

/**
 * Canal de comunicação com a impressora. [channelInfo] é o endereço do canal (IP no Wi-Fi, null no
 * USB); [extraInfo] traz o que a busca na rede informou sobre a impressora.
 */
class Channel private constructor(
    val channelInfo: String?,
    val extraInfo: Map<ExtraInfoKey, String>,
) {
    enum class ExtraInfoKey { IpAddress, ModelName, SerialNubmer }

    companion object {
        fun newUsbChannel(usbManager: UsbManager): Channel = Channel(null, emptyMap())

        fun newWifiChannel(ipAddress: String): Channel =
            Channel(ipAddress, mapOf(ExtraInfoKey.IpAddress to ipAddress))

        /** Canal de uma impressora achada na busca, com modelo e serial quando informados. */
        internal fun discovered(ipAddress: String, modelName: String?, serial: String?): Channel =
            Channel(
                ipAddress,
                buildMap {
                    put(ExtraInfoKey.IpAddress, ipAddress)
                    if (modelName != null) put(ExtraInfoKey.ModelName, modelName)
                    if (serial != null) put(ExtraInfoKey.SerialNubmer, serial)
                },
            )
    }
}
