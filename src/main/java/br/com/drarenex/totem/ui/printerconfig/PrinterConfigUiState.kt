/*
 * Holds the whole printer setup screen state as one immutable value, covering the printer list and
 * selection, saving, templates and active template, HTML preview, logout, model and transport,
 * printer status and test printing. Most sections pair a loading flag with a nullable error
 * message, and the derived getters resolve the stored ids against the current lists.
 */
package br.com.drarenex.totem.ui.printerconfig

import br.com.drarenex.totem.data.printer.PrinterModelPref
import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.domain.model.PrinterDevice
import br.com.drarenex.totem.domain.model.PrinterState
import br.com.drarenex.totem.domain.model.TemplateSummary

data class PrinterConfigUiState(
    val selectedPrinterId: Int? = null,
    val printers: List<PrinterDevice> = emptyList(),
    val isLoadingPrinters: Boolean = false,
    val printersError: String? = null,
    val isSaving: Boolean = false,
    val saved: Boolean = false,
    val saveError: String? = null,
    val templates: List<TemplateSummary> = emptyList(),
    val activeTemplateId: String? = null,
    val isLoadingTemplates: Boolean = false,
    val templatesError: String? = null,
    /** HTML de preview; `null` enquanto não carregado. */
    val previewHtml: String? = null,
    val isLoadingPreview: Boolean = false,
    val previewError: String? = null,
    val isLoggingOut: Boolean = false,
    val loggedOut: Boolean = false,
    val model: PrinterModelPref = PrinterModelPref.QL_810W,
    val transport: PrinterTransport = PrinterTransport.USB,
    val printerState: PrinterState = PrinterState.NotDetected,
    val isPrintingTest: Boolean = false,
    val testPrintMessage: String? = null,
) {
    /**
     * Saving is allowed only while no save is running and some id is chosen, even if that id is
     * not in printers.
     */
    val canSave: Boolean
        get() = !isSaving && selectedPrinterId != null

    /**
     * Returns null when nothing is selected or a reloaded list no longer holds that id.
     */
    val selectedPrinter: PrinterDevice?
        get() = printers.firstOrNull { it.id == selectedPrinterId }

    /**
     * Returns null when activeTemplateId is null or matches no loaded template.
     */
    val activeTemplate: TemplateSummary?
        get() = templates.firstOrNull { it.id == activeTemplateId }
}
