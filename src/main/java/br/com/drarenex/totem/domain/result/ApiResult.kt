/*
 * Models an operation's outcome as success, HTTP error, offline or unknown failure; map transforms
 * only the Ok value and returns every failure unchanged.
 */
package br.com.drarenex.totem.domain.result

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>

    /** Resposta HTTP com erro. */
    data class HttpError(val code: Int, val message: String) : ApiResult<Nothing>

    data object Offline : ApiResult<Nothing>

    data class Unknown(val cause: Throwable) : ApiResult<Nothing>
}

/**
 * Failures can be returned as they are because they are ApiResult<Nothing>, which the out variance
 * lets stand as ApiResult<R>.
 */
fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Ok -> ApiResult.Ok(transform(value))
    is ApiResult.HttpError -> this
    ApiResult.Offline -> ApiResult.Offline
    is ApiResult.Unknown -> this
}
