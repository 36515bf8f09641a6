/*
 * Wraps the view model's test print as a no-argument function that forwards each call to
 * onSendTestPrint.
 */
package br.com.drarenex.totem.ui.printerconfig

internal class SendTestPrintFunction(private val viewModel: PrinterConfigViewModel) :
    Function0<Unit> {
    override fun invoke() {
        viewModel.onSendTestPrint()
    }
}
