/*
 * Looks up an item's content type by its index in items.
 */
package com.evvotor.learnielts.ui.screen

internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes throw from the list lookup.
        return contentType(items[index])
    }
}
