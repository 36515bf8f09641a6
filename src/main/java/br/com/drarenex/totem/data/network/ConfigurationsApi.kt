/*
 * Lists printers with a GET on printers, relative to the Retrofit base URL.
 */
package br.com.drarenex.totem.data.network

import br.com.drarenex.totem.data.network.dto.PrintersResponseDto
import retrofit2.http.GET

interface ConfigurationsApi {
    @GET("printers")
    suspend fun listPrinters(): PrintersResponseDto
}
