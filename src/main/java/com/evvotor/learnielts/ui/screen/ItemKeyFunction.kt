/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package com.evvotor.learnielts.ui.screen

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
