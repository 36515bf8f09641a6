/*
 * Key function that ignores its argument and always returns null.
 */
package br.com.drarenex.totem.ui.select

import kotlin.jvm.functions.Function1

object ItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
