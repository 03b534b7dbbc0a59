/*
 * Returns the key function's result for the item at a given index.
 */
package com.evvotor.learnielts.ui.screen

class ArticleItemsKeyLambda(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int) = key(items[i])
}
