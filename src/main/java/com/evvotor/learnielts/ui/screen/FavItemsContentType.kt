/*
 * Lets a lazy list get contentType by index; an out-of-range index throws.
 */
package com.evvotor.learnielts.ui.screen

// 按下标取出列表项并计算其 contentType
private class FavItemsContentType(
    private val contentType: (
        (Any?) -> Any?
    ),
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
