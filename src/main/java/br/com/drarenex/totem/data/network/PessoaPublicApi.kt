/*
 * Uploads a photo as a JSON body, and builds absolute photo URLs by appending
 * api/pessoa/public/foto/ and the id to BASE_PUBLIC.
 */
package br.com.drarenex.totem.data.network

import br.com.drarenex.totem.data.network.dto.FotoUploadRequestDto
import retrofit2.http.Body
import retrofit2.http.POST

interface PessoaPublicApi {
    @POST("api/pessoa/public/upload")
    suspend fun uploadFoto(@Body body: FotoUploadRequestDto): String
}

/** `api/pessoa/public/foto/{fotoId}` photo URL. */
fun pessoaPublicFotoUrl(fotoId: String): String =
    "${ApiClient.BASE_PUBLIC}api/pessoa/public/foto/$fotoId"
