/*
 * Wraps a receiver as a no-argument callable; calling it casts the receiver to SelectViewModel and
 * runs dismissFailureDialog.
 */
package br.com.drarenex.totem.ui.select

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissFailureDialogReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, SelectViewModel::class.java, "dismissFailureDialog", "dismissFailureDialog()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as SelectViewModel).dismissFailureDialog()
    }
}
