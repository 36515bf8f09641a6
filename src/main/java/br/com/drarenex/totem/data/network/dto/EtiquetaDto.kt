package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Etiqueta devolvida pelo check-in. Só a quantidade é usada, então os campos do item são
 * ignorados na leitura.
 */
@Serializable
class EtiquetaDto
