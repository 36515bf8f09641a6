package br.com.drarenex.totem.domain.repository

import br.com.drarenex.totem.domain.model.TemplateSummary
import br.com.drarenex.totem.domain.result.ApiResult

import kotlinx.coroutines.flow.Flow

interface TemplateRepository {

    /** Id do template ativo. */
    val activeTemplateId: Flow<String?>

    suspend fun list(): ApiResult<List<TemplateSummary>>

    /**
     * Takes a file name, not a template id.
     */
    suspend fun getHtml(file: String): ApiResult<String>

    /** Define o id do template ativo. */
    suspend fun setActive(id: String)

    /** Sumário do template com o id informado. */
    suspend fun summary(id: String): TemplateSummary?
}
