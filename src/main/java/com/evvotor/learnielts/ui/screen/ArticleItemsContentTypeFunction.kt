/*
 * Returns the content type of the item at a given list index.
 */
package com.evvotor.learnielts.ui.screen

class ArticleItemsContentTypeFunction(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int) =
        contentType(items[i])
}
