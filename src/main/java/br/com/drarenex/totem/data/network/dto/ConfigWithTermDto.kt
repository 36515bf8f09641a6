/*
 * Parses a required config, consent term and kids church payload, then maps all three into one
 * PublicConfigBundle.
 */
package br.com.drarenex.totem.data.network.dto

import br.com.drarenex.totem.domain.model.PublicConfigBundle
import kotlinx.serialization.Serializable

@Serializable
data class ConfigWithTermDto(
    val config: PublicConfigDto,
    val termo: TermConsentDto,
    val igrejaKids: ChurchDto,
) {
    fun toDomain() = PublicConfigBundle(config.toDomain(), termo.toDomain(), igrejaKids.toDomain())
}
