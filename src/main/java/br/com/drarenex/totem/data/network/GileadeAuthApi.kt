/*
 * Posts login credentials as JSON to api/kids/public/login and sends origem as a query parameter
 * that defaults to a fixed value.
 */
package br.com.drarenex.totem.data.network

import br.com.drarenex.totem.data.network.dto.LoginDto
import br.com.drarenex.totem.data.network.dto.LoginResponseDto
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface GileadeAuthApi {
    @POST("api/kids/public/login")
    suspend fun login(
        @Query("origem") origem: String = "APP_KIDS_FAMILIA",
        @Body body: LoginDto,
    ): LoginResponseDto
}
