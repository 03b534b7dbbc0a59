package com.evvotor.learnielts.ui.screen

// Maps a list index to the key of the item at that index.
private class ItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items. Equal strings yield equal keys.
     */
    override fun invoke(index: Int) = key(items[index])
}
