/*
 * Builds two OkHttp clients and four Retrofit instances that share one JSON converter. The base
 * client adds the Gumga token and a logging interceptor that is set to log nothing. The authed
 * client extends the base client with the auth and totem-header interceptors. gileadeAuth and
 * publicMyKids use the base client, while totem and configurations use the authed one, each with
 * its own base URL under one host.
 */
package br.com.drarenex.totem.data.network

import br.com.drarenex.totem.BuildConfig
import br.com.drarenex.totem.data.auth.AuthInterceptor
import br.com.drarenex.totem.data.auth.GumgaTokenInterceptor
import br.com.drarenex.totem.data.auth.TotemHeadersInterceptor
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Central Retrofit wiring. The base URLs are hardcoded here.
 */
class ApiClient(
    authInterceptor: AuthInterceptor,
    totemHeadersInterceptor: TotemHeadersInterceptor,
) {
    /**
     * Ignores extra response fields. Null or invalid values for non-null fields fall back to their
     * defaults. Null properties are left out when encoding, and default values are always written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        coerceInputValues = true
    }

    private val converterFactory: Converter.Factory = json.asConverterFactory("application/json".toMediaType())

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val gumgaInterceptor = GumgaTokenInterceptor(BuildConfig.GUMGA_TOKEN)

    private val baseClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(gumgaInterceptor)
        .addInterceptor(loggingInterceptor)
        .build()

    /**
     * newBuilder keeps the base client's settings and interceptors, so authed requests pass
     * through the Gumga, logging, auth and totem-header interceptors in that order.
     */
    private val authedClient: OkHttpClient = baseClient.newBuilder()
        .addInterceptor(authInterceptor)
        .addInterceptor(totemHeadersInterceptor)
        .build()

    val gileadeAuth: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_GILEADE_AUTH)
        .client(baseClient)
        .addConverterFactory(converterFactory)
        .build()

    val totem: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_TOTEM)
        .client(authedClient)
        .addConverterFactory(converterFactory)
        .build()

    val configurations: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_CONFIGURATIONS)
        .client(authedClient)
        .addConverterFactory(converterFactory)
        .build()

    val publicMyKids: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_PUBLIC)
        .client(baseClient)
        .addConverterFactory(converterFactory)
        .build()

    companion object {
        // Each base URL must end with "/" for Retrofit to accept it and to resolve relative paths
        // against it.
        // The system property totem.backendUrl (e.g. http://127.0.0.1:8787) points every base URL
        // at another host, keeping its path.
        private val HOST = System.getProperty("totem.backendUrl") ?: "https://stage.backend.example"
        val BASE_TOTEM = "$HOST/checkin-api/api/totem/"
        val BASE_CONFIGURATIONS = "$HOST/checkin-api/api/configurations/"
        val BASE_GILEADE_AUTH = "$HOST/core-api/"
        // Same value as BASE_GILEADE_AUTH, so both Retrofits resolve paths under core-api.
        val BASE_PUBLIC = "$HOST/core-api/"
    }
}
