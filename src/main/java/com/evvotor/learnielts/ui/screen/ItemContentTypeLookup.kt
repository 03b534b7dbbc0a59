package com.evvotor.learnielts.ui.screen

// Maps a lazy list index to the content type of the group (or any item) at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within the list's bounds, or List.get throws IndexOutOfBoundsException.
     * The type may be null.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
