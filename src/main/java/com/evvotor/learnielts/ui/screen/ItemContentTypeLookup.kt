package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.Group

// Maps a lazy list index to the content type of the group at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Group>
) : (Int) -> Any? {
    /**
     * The index must be within the list's bounds, or List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
