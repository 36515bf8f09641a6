/*
 * Declares the totem check-in calls: lookup by phoneNumber and dob, check-in submission and
 * template listing, all decoded by the JSON converter, plus a raw template fetch.
 */
package br.com.drarenex.totem.data.network

import br.com.drarenex.totem.data.network.dto.TotemCheckinDto
import br.com.drarenex.totem.data.network.dto.TotemCheckinLookupResponseDto
import br.com.drarenex.totem.data.network.dto.TotemCheckinResponseDto
import br.com.drarenex.totem.data.network.dto.TotemTemplatesResponseDto
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TotemApi {
    @GET("checkin")
    suspend fun findByPhoneDob(
        @Query("phoneNumber") phoneNumber: String,
        @Query("dob") dob: String,
    ): TotemCheckinLookupResponseDto

    @POST("checkin")
    suspend fun submitCheckin(@Body body: TotemCheckinDto): TotemCheckinResponseDto

    @GET("templates")
    suspend fun listTemplates(): TotemTemplatesResponseDto

    /**
     * Returns a ResponseBody so the HTML skips JSON decoding and the caller must close it; file is
     * URL-encoded as a single path segment.
     */
    @Headers("Accept: text/html")
    @GET("templates/{file}")
    suspend fun getTemplateHtml(@Path("file") file: String): ResponseBody
}
