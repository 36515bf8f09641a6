/*
 * Turns a check-in lookup response into a guardian with their children, or null when the data, the
 * guardian or a non-blank guardian name is missing. A child without an id or a non-blank name is
 * dropped instead of voiding the whole result.
 */
package br.com.drarenex.totem.data.repository

import br.com.drarenex.totem.data.network.dto.CriancaDto
import br.com.drarenex.totem.data.network.dto.TotemCheckinLookupResponseDto
import br.com.drarenex.totem.domain.model.Crianca
import br.com.drarenex.totem.domain.model.Responsavel

fun TotemCheckinLookupResponseDto.toDomainOrNull(): Responsavel? {
    val data = data ?: return null
    val g = data.guardian ?: return null
    val nome = g.name?.takeIf { it.isNotBlank() } ?: return null
    return Responsavel(
        id = g.id,
        familyId = g.familyId,
        nome = nome,
        telefone = g.telefone,
        fotoId = g.photoId?.takeIf { it.isNotBlank() },
        criancas = data.children.mapNotNull { it.toDomainOrNull() },
    )
}

private fun CriancaDto.toDomainOrNull(): Crianca? {
    val id = effectiveId ?: return null
    val nome = effectiveNome.takeIf { it.isNotBlank() } ?: return null
    // Room falls back to grupo when sala is null; checkinAtivo is true only when the DTO value is
    // exactly true, so null becomes false.
    return Crianca(
        id = id,
        nome = nome,
        dataNascimento = effectiveDataNascimento,
        sexo = sexo,
        sala = sala ?: grupo,
        alergias = alergias,
        observacao = observacao,
        checkinAtivo = checkinAtivo == true,
    )
}
