/*
 * Being an object, one instance serves every list and ignores its argument.
 */
package com.evvotor.learnielts.ui.screen

// 列表项的默认 contentType：始终为 null
private object FavItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
