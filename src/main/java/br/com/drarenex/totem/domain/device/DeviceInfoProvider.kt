package br.com.drarenex.totem.domain.device

/**
 * Supplies the device identifier. The format is left to each implementation.
 */
interface DeviceInfoProvider {
    /**
     * Identificador do dispositivo.
     */
    val deviceId: String
}
