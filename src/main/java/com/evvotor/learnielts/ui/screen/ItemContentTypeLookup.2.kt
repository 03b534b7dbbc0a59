package com.evvotor.learnielts.ui.screen

/**
 * Maps a list position to its content type; the type may be null.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
