/*
 * Maps a list index to the content type of that index's item.
 */
package com.evvotor.learnielts.ui.screen

class MemberDetailsScreenItemLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
