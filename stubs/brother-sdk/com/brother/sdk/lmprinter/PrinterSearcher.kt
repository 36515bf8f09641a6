// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Busca impressoras na rede. As impressoras "presentes" vêm da propriedade de sistema
 * `brother.stub.printers`: entradas separadas por vírgula no formato `ip|modelo|serial` (modelo e
 * serial opcionais), ex.: `192.168.0.50|QL-810W|K1234`. Sem a propriedade, nada é encontrado.
 */
object PrinterSearcher {
    const val PRINTERS_PROPERTY = "brother.stub.printers"

    @Volatile private var running: CountDownLatch? = null

    /**
     * Chama [callback] uma vez por impressora e só retorna quando a duração da busca termina ou
     * [cancelNetworkSearch] é chamado.
     */
    fun startNetworkSearch(context: Context, option: NetworkSearchOption, callback: (Channel) -> Unit): Result {
        val latch = CountDownLatch(1).also { running = it }
        System.getProperty(PRINTERS_PROPERTY).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
            val parts = entry.split('|').map { it.trim() }
            callback(Channel.discovered(parts[0], parts.getOrNull(1)?.ifEmpty { null }, parts.getOrNull(2)?.ifEmpty { null }))
        }
        latch.await((option.searchDuration * 1000).toLong(), TimeUnit.MILLISECONDS)
        return Result(PrinterSearchError(PrinterSearchError.ErrorCode.NoError))
    }

    fun cancelNetworkSearch() {
        running?.countDown()
    }

    class Result(val error: PrinterSearchError?)
}
