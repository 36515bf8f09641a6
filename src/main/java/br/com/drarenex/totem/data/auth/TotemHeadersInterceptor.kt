package br.com.drarenex.totem.data.auth

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Envia o header `oi` da sessão e o `Gumga-Token` da igreja selecionada. Cada header só é
 * enviado quando o valor não é nulo nem em branco; o `Gumga-Token` da igreja substitui o do app.
 */
class TotemHeadersInterceptor : Interceptor {
    @Volatile
    var oi: String? = null

    @Volatile
    var gumgaToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        oi?.takeIf { it.isNotBlank() }?.let { builder.header("oi", it) }
        gumgaToken?.takeIf { it.isNotBlank() }?.let { builder.header(GumgaTokenInterceptor.HEADER, it) }
        return chain.proceed(builder.build())
    }
}
