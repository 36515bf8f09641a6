/*
 * Checks toTemplateVariables, which turns a PrintFilePayload plus a QR value into the string map
 * used to fill the label template. Text fields that are null become empty strings. Each flag
 * becomes a CSS display value: "inline-block" when shown and "none" when hidden. The test also
 * scans EmbeddedLabelTemplate.html for placeholders and requires a key for each one.
 */
package br.com.drarenex.totem.render

import br.com.drarenex.totem.domain.render.EmbeddedLabelTemplate
import br.com.drarenex.totem.domain.render.toTemplateVariables
import br.com.drarenex.totem.domain.socket.PrintFilePayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TemplateVariablesTest {

    /**
     * A single switch drives all the booleans, but atencao and aceitoUsoImagem take its opposite,
     * so every payload mixes set and unset flags.
     */
    private fun payload(necessidades: String?, flags: Boolean) = PrintFilePayload(
        primeiroNome = "Ana", ultimoNome = null, codigo = "7", data = null, qrCodeData = "q", sala = null,
        adicional = emptyList(), visitante = flags, atencao = !flags, passeLivre = flags, aceitoUsoImagem = !flags,
        fazAniversarioNaSemana = flags, necessidadesEspeciais = necessidades, printerId = null, templateId = null,
        copies = 1, raw = "{}",
    )

    @Test
    fun variablesFillEveryTemplatePlaceholderWithTextOrDisplayValues() {
        // With flags on, aceitoUsoImagem is false, so autorizaUsoImagemIcone is "none" and
        // atencaoIcone is "none" as well.
        val on = payload(necessidades = "TEA", flags = true).toTemplateVariables("data:qr")
        assertEquals(
            mapOf(
                "qrcode" to "data:qr", "primeiroNome" to "Ana", "ultimoNome" to "", "codigo" to "7", "data" to "", "sala" to "",
                "necessidadesEspeciais" to "TEA",
                "fazAniversarioNaSemanaIcone" to "inline-block", "necessidadesIcone" to "inline-block",
                "autorizaUsoImagemIcone" to "none", "visitanteIcone" to "inline-block", "atencaoIcone" to "none",
                "passeLivreIcone" to "inline-block",
            ),
            on,
        )
        // A blank necessidades value of "  " hides necessidadesIcone just as an absent one would.
        val off = payload(necessidades = "  ", flags = false).toTemplateVariables("")
        assertEquals(
            listOf("none", "none", "inline-block", "none", "inline-block", "none"),
            listOf("fazAniversarioNaSemanaIcone", "necessidadesIcone", "autorizaUsoImagemIcone", "visitanteIcone", "atencaoIcone", "passeLivreIcone").map { off[it] },
        )
        // A null necessidades also hides the icon, even though every other flag is on.
        assertEquals("none", payload(necessidades = null, flags = true).toTemplateVariables("")["necessidadesIcone"])

        // Every placeholder of the embedded template has a variable.
        val names = Regex("""\$([A-Za-z_]\w*)""").findAll(EmbeddedLabelTemplate.html).map { it.groupValues[1] }.toSet()
        // The failure message lists the placeholder names that have no variable.
        assertTrue((names - on.keys).toString(), on.keys.containsAll(names))
    }
}
