/*
 * Keys must be unique within the list; an out-of-range index throws.
 */
package com.evvotor.learnielts.ui.screen

// 按下标取出列表项并计算其 key
private class FavItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
