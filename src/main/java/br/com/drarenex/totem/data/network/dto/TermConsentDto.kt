/*
 * Holds a term-consent record decoded by kotlinx.serialization and converts it to the domain
 * TermConsent; id and termo must be present, while omitted optional fields decode as null.
 */
package br.com.drarenex.totem.data.network.dto

import br.com.drarenex.totem.domain.model.TermConsent
import kotlinx.serialization.Serializable

@Serializable
data class TermConsentDto(
    val id: Long,
    val descricao: String? = null,
    val instrucoes: String? = null,
    val termo: String,
    val tipo: String? = null,
    val usoImagemObrigatorio: Boolean? = null
) {
    fun toDomain(): TermConsent {
        // usoImagemObrigatorio == true turns a null flag into false, so only an explicit true
        // marks image use as mandatory.
        return TermConsent(
            id = id,
            descricao = descricao,
            instrucoes = instrucoes,
            termo = termo,
            tipo = tipo,
            usoImagemObrigatorio = usoImagemObrigatorio == true
        )
    }
}
