/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package br.com.drarenex.totem.ui.select

import kotlin.jvm.functions.Function1

class ItemsKeyLambda(
    private val key: (CriancaItem) -> Any,
    private val items: List<CriancaItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
