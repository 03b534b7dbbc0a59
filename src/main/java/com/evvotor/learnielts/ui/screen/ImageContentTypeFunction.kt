package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.ArticleImage

/**
 * Lazy list content type for image items.
 */
private class ImageContentTypeFunction(
    private val contentType: (ArticleImage) -> Any?,
    private val items: List<ArticleImage>
) : (Int) -> Any? {
    /**
     * A null type is allowed; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
