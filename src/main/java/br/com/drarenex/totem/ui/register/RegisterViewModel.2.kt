package br.com.drarenex.totem.ui.register

/**
 * Drops an error only for fields whose value changed. The phone error is also dropped when pais
 * changes, because the country changes how the phone is read.
 */
private fun ResponsavelErrors.clearedFor(old: ResponsavelForm, form: ResponsavelForm): ResponsavelErrors = copy(
        nome = if (old.nome != form.nome) null else this.nome,
        dob = if (old.dobDigits != form.dobDigits) null else this.dob,
        sexo = if (old.sexo != form.sexo) null else this.sexo,
        telefone = if (old.telefone != form.telefone || old.pais != form.pais) null else this.telefone,
        email = if (old.email != form.email) null else this.email
    )

private fun CriancaErrors.clearedFor(old: CriancaForm, form: CriancaForm): CriancaErrors = copy(
        nome = if (old.nome != form.nome) null else this.nome,
        dob = if (old.dobDigits != form.dobDigits) null else this.dob,
        sexo = if (old.sexo != form.sexo) null else this.sexo,
        cpf = if (old.cpf != form.cpf) null else this.cpf,
        cep = if (old.cep != form.cep) null else this.cep,
        logradouro = if (old.logradouro != form.logradouro) null else this.logradouro
    )

/**
 * Overwrites nome, dob and sexo with other's values, nulls included, so a passing field clears its
 * message. telefone and email are kept.
 */
internal fun ResponsavelErrors.mergeFromIdentidade(other: ResponsavelErrors): ResponsavelErrors =
    copy(nome = other.nome, dob = other.dob, sexo = other.sexo)

internal fun ResponsavelErrors.mergeFromContato(other: ResponsavelErrors): ResponsavelErrors =
    copy(telefone = other.telefone, email = other.email)

/**
 * The receiver wins when both sides have a message. other only fills fields that are null here.
 */
private fun ResponsavelErrors.mergeWith(other: ResponsavelErrors): ResponsavelErrors = ResponsavelErrors(
        nome = this.nome ?: other.nome,
        dob = this.dob ?: other.dob,
        sexo = this.sexo ?: other.sexo,
        telefone = this.telefone ?: other.telefone,
        email = this.email ?: other.email
    )

private fun CriancaErrors.mergeWith(other: CriancaErrors): CriancaErrors = CriancaErrors(
        nome = this.nome ?: other.nome,
        dob = this.dob ?: other.dob,
        sexo = this.sexo ?: other.sexo,
        cpf = this.cpf ?: other.cpf,
        cep = this.cep ?: other.cep,
        logradouro = this.logradouro ?: other.logradouro
    )

/** Completa a lista com [fill] até atingir [size] itens. */
internal fun <T> List<T>.padTo(size: Int, fill: T): List<T> {
    // Never shortens: a list already at or above size comes back as an unchanged copy.
    val list = toMutableList()
    while (list.size < size) {
        list.add(fill)
    }
    return list
}
