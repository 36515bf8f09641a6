/*
 * Fetches a configuration together with its term in one GET, passing oi and impressora as query
 * parameters, with impressora sent as an integer.
 */
package br.com.drarenex.totem.data.network

import br.com.drarenex.totem.data.network.dto.ConfigWithTermDto
import retrofit2.http.GET
import retrofit2.http.Query

interface PublicConfigApi {
    @GET("api/kids/public/config-com-termo")
    suspend fun configWithTerm(
        @Query("oi") oi: String,
        @Query("impressora") impressora: Int,
    ): ConfigWithTermDto
}
