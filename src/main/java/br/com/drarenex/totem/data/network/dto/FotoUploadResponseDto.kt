/*
 * Serializable response whose fields all default to null, so missing keys still decode.
 */
package br.com.drarenex.totem.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FotoUploadResponseDto(
    val id: String? = null,
    val fotoId: String? = null,
    val name: String? = null,
) {
    /**
     * Prefers fotoId, then id, then name, and is null only when all three are null.
     */
    val resolvedId: String?
        get() = fotoId ?: id ?: name
}
