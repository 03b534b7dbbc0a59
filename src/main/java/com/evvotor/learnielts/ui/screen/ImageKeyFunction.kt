/*
 * Turns a lazy list index into a key by applying the key lambda to that image.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.ArticleImage

/**
 * Lazy list key for image items.
 */
private class ImageKeyFunction(
    private val key: (ArticleImage) -> Any,
    private val items: List<ArticleImage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
