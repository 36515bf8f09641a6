package br.com.drarenex.totem.domain.usecase

import br.com.drarenex.totem.domain.model.Igreja
import br.com.drarenex.totem.domain.repository.AuthRepository

/** Grava a igreja escolhida (oi, nome, logo e token) como contexto da sessão. */
class SelectIgrejaUseCase(private val repo: AuthRepository) {
    suspend operator fun invoke(igreja: Igreja) = repo.selectIgreja(igreja)
}
