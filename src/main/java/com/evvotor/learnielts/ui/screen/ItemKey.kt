package com.evvotor.learnielts.ui.screen

// Maps a list index to the key of the item at that index.
internal class ItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    
    /**
     * Maps a list position to a key; index must be within items, else the list lookup throws.
     * Equal strings yield equal keys.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
