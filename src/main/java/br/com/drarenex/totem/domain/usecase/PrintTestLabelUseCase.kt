package br.com.drarenex.totem.domain.usecase

import android.util.Log

import br.com.drarenex.totem.domain.device.DeviceInfoProvider
import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.LabelSpec
import br.com.drarenex.totem.domain.model.PrintJob
import br.com.drarenex.totem.domain.model.PrintResult
import br.com.drarenex.totem.domain.render.EmbeddedLabelTemplate
import br.com.drarenex.totem.domain.render.LabelRenderer
import br.com.drarenex.totem.render.QrCodeUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imprime a etiqueta de teste: usa o template embutido ([EmbeddedLabelTemplate]) com
 * variáveis de teste e um QR Code de payload `totem-test`. O QR é gerado em
 * [Dispatchers.Default].
 */
class PrintTestLabelUseCase(
    private val driver: PrinterDriver,
    private val renderer: LabelRenderer,
    private val deviceInfo: DeviceInfoProvider,
    private val spec: LabelSpec = EmbeddedLabelTemplate.spec,
    private val now: () -> Date = { Date() },
) {
    // The clock is injected through now, so tests can pin the timestamp.
    suspend operator fun invoke(): PrintResult {
        // Horário do dispositivo, formatado no padrão da etiqueta.
        val data = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", LOCALE_BR).format(now())
        val deviceId = deviceInfo.deviceId
        // Payload do QR: type/deviceId/ts.
        val qrContent = """{"type":"totem-test","deviceId":"$deviceId","ts":"$data"}"""

        // Diagnóstico: spec usado e deviceId.
        Log.i(TAG, "invoke start: spec=${spec.widthMm}x${spec.heightMm}mm deviceId='$deviceId'")

        // Converts the 22 mm QR side to dots at the spec's DPI.
        val qrSizeDots = LabelSpec.mmToDots(QR_SIZE_MM, spec.dpi)
        // Only QR generation is moved to Dispatchers.Default; rendering and printing run in the
        // caller's context.
        val qrDataUri = withContext(Dispatchers.Default) {
            QrCodeUtil.toDataUri(qrContent, qrSizeDots)
        }
        val bitmap = renderer.renderFromHtml(
            html = EmbeddedLabelTemplate.html,
            variables = testVariables(data, qrDataUri),
            spec = spec,
        )
        // Dimensões do bitmap antes de enviar ao driver.
        Log.i(TAG, "bitmap pronto ${bitmap.width}x${bitmap.height} — enviando para driver")

        // PrintJob carries no cut option; the driver always cuts at the end of the label.
        val job = PrintJob(
            bitmap = bitmap,
            spec = spec,
        )
        val result = driver.print(job)
        // Resultado do driver, para diagnóstico.
        Log.i(TAG, "driver.print → $result")
        return result
    }

    /**
     * Variáveis do template com dados de teste; slots sem dado real recebem valor explícito.
     */
    private fun testVariables(data: String, qrDataUri: String): Map<String, String> = mapOf(
        "qrcode" to qrDataUri,
        // Nome de teste.
        "primeiroNome" to "TESTE",
        "ultimoNome" to "IMPRESSÃO",
        "codigo" to "000",
        "data" to data, "sala" to "Totem",
        // Sem dado real: ícones ocultos.
        "fazAniversarioNaSemanaIcone" to "none",
        "necessidadesIcone" to "none",
        "necessidadesEspeciais" to "",
        // No teste, este ícone sempre aparece.
        "autorizaUsoImagemIcone" to "inline-block",
        "visitanteIcone" to "none",
        "atencaoIcone" to "none",
        "passeLivreIcone" to "none",
    )

    companion object {
        private const val TAG = "PrintTestLabel"

        // Tamanho do QR, em mm.
        private const val QR_SIZE_MM = 22

        // pt-BR para o formato `dd/MM/yyyy HH:mm:ss`.
        private val LOCALE_BR: Locale = Locale.forLanguageTag("pt-BR")
    }
}
