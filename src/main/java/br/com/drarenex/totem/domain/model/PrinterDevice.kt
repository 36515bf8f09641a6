package br.com.drarenex.totem.domain.model

/** Dispositivo de impressão detectado. */
data class PrinterDevice(
    val id: Int,
    val name: String,
)
