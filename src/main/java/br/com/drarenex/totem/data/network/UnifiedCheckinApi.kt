/*
 * Posts a unified check-in as JSON to a public sequence path and decodes the reply into
 * UnifiedCheckinResponseDto.
 */
package br.com.drarenex.totem.data.network

import br.com.drarenex.totem.data.network.dto.UnifiedCheckinDto
import br.com.drarenex.totem.data.network.dto.UnifiedCheckinResponseDto
import retrofit2.http.Body
import retrofit2.http.POST

interface UnifiedCheckinApi {
    @POST("api/sequencia/public/checkin-unificado")
    suspend fun submit(@Body body: UnifiedCheckinDto): UnifiedCheckinResponseDto
}
