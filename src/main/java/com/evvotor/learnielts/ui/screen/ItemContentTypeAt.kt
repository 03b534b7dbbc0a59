/*
 * Maps an index to contentType of the item there; out-of-range indexes throw.
 */
package com.evvotor.learnielts.ui.screen

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
