/*
 * Maps a list index to whatever the key function returns for itemList at that index. Out-of-range
 * indices throw.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.Immutable

@Immutable
internal class ItemsKeyAdapter(
    private val key: (Any?) -> Any?,
    private val itemList: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(itemList[index])
    }
}
