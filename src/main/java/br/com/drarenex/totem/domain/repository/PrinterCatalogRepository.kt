/*
 * Declares a single suspend call listing printer devices, wrapped in ApiResult.
 */
package br.com.drarenex.totem.domain.repository

import br.com.drarenex.totem.domain.model.PrinterDevice
import br.com.drarenex.totem.domain.result.ApiResult

interface PrinterCatalogRepository {
    suspend fun list(): ApiResult<List<PrinterDevice>>
}
