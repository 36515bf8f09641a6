/*
 * Holds a built-in HTML label layout together with the label size it is drawn for. The CSS fixes
 * the page at 84 by 25 mm and splits it into a fixed QR column and a flexible text column. Each
 * data slot is a literal dollar-prefixed name that matches a key produced by toTemplateVariables.
 * The icon values in that map set each flag's CSS display, so the map and this template must
 * change together.
 */
package br.com.drarenex.totem.domain.render

import br.com.drarenex.totem.domain.model.LabelSpec

object EmbeddedLabelTemplate {
    val spec = LabelSpec(84, 25)

    /**
     * Each placeholder is written as ${'$'}name so the raw string keeps a literal dollar sign; a
     * bare $name would be Kotlin interpolation of an undefined identifier. Inside the 1 mm padding
     * the usable area is 82 by 23 mm: the QR column takes 23 mm for a 22 mm image, and after the 1
     * mm margin the text column gets 58 mm. Overflow hidden clips long text instead of growing the
     * page. The flag spans and the necessidades block take their display from the *Icone
     * variables, so each is either inline-block or none. trimIndent strips the shared leading
     * indentation.
     */
    val html: String = """
        <!DOCTYPE html>
        <html lang="pt-BR">
        <head>
        <meta charset="UTF-8"/>
        <style>
            @page { size: 84mm 25mm; margin: 0; }
            html, body {
                margin: 0; padding: 0;
                width: 84mm; height: 25mm;
                font-family: sans-serif;
                color: #000;
                overflow: hidden;
            }
            .wrap {
                width: 84mm; height: 25mm;
                padding: 1mm;
                box-sizing: border-box;
                display: flex;
                flex-direction: row;
                align-items: stretch;
            }
            .qr-col {
                width: 23mm;
                flex-shrink: 0;
                display: flex;
                align-items: center;
                justify-content: center;
            }
            .qr {
                width: 22mm;
                height: 22mm;
            }
            .info-col {
                flex: 1;
                display: flex;
                flex-direction: column;
                margin-left: 1mm;
                justify-content: center;
                overflow: hidden;
            }
            .codigo {
                font-size: 9mm;
                font-weight: 900;
                line-height: 0.95;
                letter-spacing: -0.3mm;
            }
            .nome-row {
                display: flex;
                align-items: baseline;
                gap: 1.5mm;
                margin-top: 0.3mm;
            }
            .primeiro-nome {
                font-size: 5mm;
                font-weight: bold;
                line-height: 1;
            }
            .ultimo-nome {
                font-size: 3.5mm;
                line-height: 1;
                color: #333;
            }
            .sala {
                font-size: 4mm;
                font-weight: bold;
                margin-top: 0.5mm;
                line-height: 1;
            }
            .data-flags {
                display: flex;
                align-items: center;
                flex-wrap: wrap;
                gap: 0.8mm;
                margin-top: 0.5mm;
            }
            .data {
                font-size: 2.5mm;
                color: #333;
                line-height: 1;
            }
            .flag {
                display: inline-block;
                font-size: 2.5mm;
                font-weight: bold;
                padding: 0.3mm 0.7mm;
                border: 0.2mm solid #000;
                border-radius: 0.6mm;
                line-height: 1;
            }
            .necessidades {
                font-size: 2mm;
                margin-top: 0.3mm;
                line-height: 1.05;
                font-style: italic;
            }
        </style>
        </head>
        <body>
        <div class="wrap">
            <div class="qr-col">
                <img class="qr" src="${'$'}qrcode" alt="">
            </div>
            <div class="info-col">
                <div class="codigo">${'$'}codigo</div>
                <div class="nome-row">
                    <span class="primeiro-nome">${'$'}primeiroNome</span>
                    <span class="ultimo-nome">${'$'}ultimoNome</span>
                </div>
                <div class="sala">${'$'}sala</div>
                <div class="data-flags">
                    <span class="data">${'$'}data</span>
                    <span class="flag" style="display:${'$'}atencaoIcone;">!</span>
                    <span class="flag" style="display:${'$'}visitanteIcone;">V</span>
                    <span class="flag" style="display:${'$'}passeLivreIcone;">PL</span>
                    <span class="flag" style="display:${'$'}fazAniversarioNaSemanaIcone;">B</span>
                    <span class="flag" style="display:${'$'}autorizaUsoImagemIcone;">I</span>
                </div>
                <div class="necessidades" style="display:${'$'}necessidadesIcone;">
                    ${'$'}necessidadesEspeciais
                </div>
            </div>
        </div>
        </body>
        </html>
    """.trimIndent()
}
