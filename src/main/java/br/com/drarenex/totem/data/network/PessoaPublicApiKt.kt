@file:JvmName("PessoaPublicApiKt")

package br.com.drarenex.totem.data.network

/** `api/pessoa/public/foto/{fotoId}` photo URL. */
fun pessoaPublicFotoUrl(fotoId: String): String =
    "${ApiClient.BASE_PUBLIC}api/pessoa/public/foto/$fotoId"
