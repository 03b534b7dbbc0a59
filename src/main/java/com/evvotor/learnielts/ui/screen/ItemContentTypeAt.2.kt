package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.PostResponse

class ItemContentTypeAt(
    private val contentType: (PostResponse) -> Any?,
    private val items: List<PostResponse>
) : (Int) -> Any? {
    /**
     * Returns whatever contentType gives, including null; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
