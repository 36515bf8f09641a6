/*
 * Fetches the printer list from ConfigurationsApi on Dispatchers.IO and converts each entry to a
 * PrinterDevice, returning the list in API order inside ApiResult.Ok.
 */
package br.com.drarenex.totem.data.repository

import br.com.drarenex.totem.data.network.ConfigurationsApi
import br.com.drarenex.totem.domain.model.PrinterDevice
import br.com.drarenex.totem.domain.repository.PrinterCatalogRepository
import br.com.drarenex.totem.domain.result.ApiResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class PrinterCatalogRepositoryImpl(
    private val api: ConfigurationsApi
) : PrinterCatalogRepository {

    override suspend fun list(): ApiResult<List<PrinterDevice>> = withContext(Dispatchers.IO) {
        runCatching { api.listPrinters().data.map { it.toDomain() } }
            .fold(
                onSuccess = { printers ->
                    ApiResult.Ok(printers)
                },
                onFailure = { error ->
                    when (error) {
                        is HttpException -> ApiResult.HttpError(error.code(), error.message())
                        is IOException -> ApiResult.Offline
                        else -> ApiResult.Unknown(error)
                    }
                }
            )
    }
}
