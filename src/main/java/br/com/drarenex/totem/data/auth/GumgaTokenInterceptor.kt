package br.com.drarenex.totem.data.auth

import okhttp3.Interceptor
import okhttp3.Response

/** Envia o token GUMGA do app no header `Gumga-Token` de toda requisição. */
class GumgaTokenInterceptor(private val token: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(HEADER, token).build())

    companion object {
        const val HEADER = "Gumga-Token"
    }
}
