@file:JvmName("ApiResultKt")

package br.com.drarenex.totem.domain.result

/**
 * Only Ok runs transform; error variants pass through unchanged.
 */
fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Ok -> ApiResult.Ok(transform(value))
    is ApiResult.HttpError -> this
    ApiResult.Offline -> ApiResult.Offline
    is ApiResult.Unknown -> this
}
