/*
 * Turns a per-item content-type function into an index-based one; invoke(i) applies it to
 * items[i].
 */
package br.com.drarenex.totem.ui.select

import kotlin.jvm.functions.Function1

class ItemsContentTypeLambda(
    private val contentType: (CriancaItem) -> Any?,
    private val items: List<CriancaItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
