package com.evvotor.learnielts.ui.screen

// Maps a lazy list index to the key of the group (or any item) at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within the list's bounds, or List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
