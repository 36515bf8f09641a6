package br.com.drarenex.totem.data.repository

import br.com.drarenex.totem.data.auth.SessionStore
import br.com.drarenex.totem.data.network.TotemApi
import br.com.drarenex.totem.domain.model.TemplateSummary
import br.com.drarenex.totem.domain.repository.TemplateRepository
import br.com.drarenex.totem.domain.result.ApiResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Backend real + cache em memória.
 *
 * - `list()` consome a lista de templates da API, substitui o cache local e
 *   devolve a lista. Chamadas subsequentes substituem o cache.
 * - `getHtml(file)` baixa o HTML do template e cacheia em memória. O cache é
 *   por processo; nada é persistido em disco.
 * - `activeTemplateId` lê o template ativo das preferências de impressora do
 *   `SessionStore`.
 */
class TemplateRepositoryImpl(
    private val api: TotemApi,
    private val sessionStore: SessionStore,
) : TemplateRepository {

    private val htmlCache = mutableMapOf<String, String>()
    private val summariesCache = mutableMapOf<String, TemplateSummary>()
    private val cacheLock = Mutex()

    override val activeTemplateId: Flow<String?> =
        sessionStore.printerPrefs.map { it.templateAtivo }

    override suspend fun list(): ApiResult<List<TemplateSummary>> = withContext(Dispatchers.IO) {
        try {
            val response = api.listTemplates()
            // Null data or templates yields an empty list, which still empties the cache. If ids
            // repeat, the later entry wins in the cache, but the returned list keeps both.
            val summaries = response.data?.templates.orEmpty().map { it.toDomain() }
            // The clear and refill run under one lock, so summary() never reads a half-filled
            // cache.
            cacheLock.withLock {
                summariesCache.clear()
                summaries.forEach { summariesCache[it.id] = it }
            }
            ApiResult.Ok(summaries)
        } catch (e: HttpException) {
            ApiResult.HttpError(e.code(), e.message())
        } catch (e: IOException) {
            ApiResult.Offline
        } catch (e: Throwable) {
            ApiResult.Unknown(e)
        }
    }

    override suspend fun getHtml(file: String): ApiResult<String> {
        // The return inside withLock exits getHtml itself and releases the lock, so a cached file
        // never touches the network.
        cacheLock.withLock { htmlCache[file]?.let { return ApiResult.Ok(it) } }
        return withContext(Dispatchers.IO) {
            try {
                val html = api.getTemplateHtml(file).use { body -> body.string() }
                // The download runs outside the lock, so the lock is never held across network
                // I/O.
                cacheLock.withLock { htmlCache[file] = html }
                ApiResult.Ok(html)
            } catch (e: HttpException) {
                ApiResult.HttpError(e.code(), e.message())
            } catch (e: IOException) {
                ApiResult.Offline
            } catch (e: Throwable) {
                ApiResult.Unknown(e)
            }
        }
    }

    override suspend fun summary(id: String): TemplateSummary? {
        cacheLock.withLock { summariesCache[id]?.let { return it } }
        // Garante que o cache seja populado.
        list()
        // If list() failed, the cache is unchanged. If the id is still absent, this returns null.
        return cacheLock.withLock { summariesCache[id] }
    }

    override suspend fun setActive(id: String) {
        // Persiste via SessionStore.
        sessionStore.saveActiveTemplate(id)
    }
}
