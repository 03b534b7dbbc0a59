package com.evvotor.learnielts.ui.screen

/**
 * Index must be within items, otherwise the list lookup throws.
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
