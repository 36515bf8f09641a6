/*
 * Serializable printer entry that converts to the domain PrinterDevice.
 */
package br.com.drarenex.totem.data.network.dto

import br.com.drarenex.totem.domain.model.PrinterDevice
import kotlinx.serialization.Serializable

@Serializable
data class PrinterDto(
    val id: Int,
    val name: String? = null,
) {
    /**
     * A null name falls back to the id, e.g. id 3 gives "Impressora 3".
     */
    fun toDomain(): PrinterDevice =
        PrinterDevice(id = id, name = name ?: "Impressora $id")
}
