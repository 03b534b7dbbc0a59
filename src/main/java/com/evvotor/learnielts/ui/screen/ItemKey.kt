package com.evvotor.learnielts.ui.screen

internal class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    
    /**
     * Maps a list position to a key; index must be within items, else the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
