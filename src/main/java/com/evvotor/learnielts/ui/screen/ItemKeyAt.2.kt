package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.PostResponse

class ItemKeyAt(
    private val key: (PostResponse) -> Any,
    private val items: List<PostResponse>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; the index must come from
     * this same list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
