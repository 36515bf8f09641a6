package br.com.drarenex.totem.data.auth

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Envia o token da sessão como `Authorization: Bearer <token>`. O [token] é atualizado pelo
 * observador de sessão do ServiceLocator; null ou em branco = requisição sem o header.
 */
class AuthInterceptor : Interceptor {
    @Volatile
    var token: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val current = token
        val request = if (current.isNullOrBlank()) {
            chain.request()
        } else {
            chain.request().newBuilder().header("Authorization", "Bearer $current").build()
        }
        return chain.proceed(request)
    }
}
