/*
 * Holds one print job: name and ticket fields, extra key/value pairs, flags, optional printer and
 * template ids, copy count and the raw string.
 */
package br.com.drarenex.totem.domain.socket

data class PrintFilePayload(
    val primeiroNome: String?,
    val ultimoNome: String?,
    val codigo: String?,
    val data: String?,
    val qrCodeData: String?,
    val sala: String?,
    val adicional: List<Adicional>,
    val visitante: Boolean,
    val atencao: Boolean,
    val passeLivre: Boolean,
    val aceitoUsoImagem: Boolean,
    val fazAniversarioNaSemana: Boolean,
    val necessidadesEspeciais: String?,
    val printerId: Int?,
    val templateId: String?,
    val copies: Int,
    val raw: String,
) {
    data class Adicional(val chave: String, val valor: String)

    /**
     * Joins only the non-blank name parts with one space, so "Ana" and null give "Ana", and two
     * blank parts give an empty string.
     */
    val nomeCompleto: String
        get() = listOfNotNull(primeiroNome?.takeIf { it.isNotBlank() }, ultimoNome?.takeIf { it.isNotBlank() })
            .joinToString(" ")
}
