package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Endereço enviado no cadastro; partes nulas são omitidas do JSON.
 */
@Serializable
data class EnderecoDto(
    val cep: String? = null,
    val logradouro: String? = null,
    val numero: String? = null,
)
