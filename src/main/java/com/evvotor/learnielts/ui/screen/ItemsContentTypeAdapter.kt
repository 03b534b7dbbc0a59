/*
 * Turns a per-item content-type function into an index lookup by reading itemList at that index.
 * An index outside itemList throws rather than returning null.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.Immutable

@Immutable
internal class ItemsContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val itemList: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(itemList[index])
    }
}
