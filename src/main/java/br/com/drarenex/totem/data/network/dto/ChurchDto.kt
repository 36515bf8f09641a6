/*
 * Parses a church record from JSON and turns it into the domain Church. Only id and oi are
 * required; the other fields default to null.
 */
package br.com.drarenex.totem.data.network.dto

import br.com.drarenex.totem.domain.model.Church
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChurchDto(
    val id: Long,
    @SerialName("oi") val oi: OiDto,
    @SerialName("igreja") val igreja: String? = null,
    @SerialName("logo") val logo: String? = null,
    @SerialName("token") val token: String? = null,
) {
    /**
     * A missing igreja becomes an empty name, while logo and token stay nullable.
     */
    fun toDomain() = Church(
        id = id,
        oi = oi.value,
        nome = igreja.orEmpty(),
        logoUrl = logo,
        token = token,
    )
}
