/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package com.evvotor.learnielts.ui.screen

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
