package com.evvotor.learnielts.ui.screen

/**
 * Maps a list position to its key; an index outside items throws.
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
