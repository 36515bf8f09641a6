/*
 * Flattens a print payload into the string map the label template's placeholders expect; null text
 * becomes an empty string and each boolean becomes a CSS display value.
 */
package br.com.drarenex.totem.domain.render

import br.com.drarenex.totem.domain.socket.PrintFilePayload

fun PrintFilePayload.toTemplateVariables(qrDataUri: String): Map<String, String> = buildMap {
    put("qrcode", qrDataUri)
    put("primeiroNome", primeiroNome.orEmpty())
    put("ultimoNome", ultimoNome.orEmpty())
    put("codigo", codigo.orEmpty())
    put("data", data.orEmpty())
    put("sala", sala.orEmpty())
    put("necessidadesEspeciais", necessidadesEspeciais.orEmpty())

    put("fazAniversarioNaSemanaIcone", iconeCss(fazAniversarioNaSemana))
    // Shown only when the text has non-whitespace content, so null, empty and blank all hide the
    // block.
    put("necessidadesIcone", iconeCss(!necessidadesEspeciais.isNullOrBlank()))
    put("autorizaUsoImagemIcone", iconeCss(aceitoUsoImagem))
    put("visitanteIcone", iconeCss(visitante))
    put("atencaoIcone", iconeCss(atencao))
    put("passeLivreIcone", iconeCss(passeLivre))
}

private fun iconeCss(visible: Boolean): String = if (visible) "inline-block" else "none"
