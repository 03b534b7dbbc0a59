package com.evvotor.learnielts.ui.screen

/**
 * Index must be within items, otherwise the list lookup throws.
 * 下标 i → key(items[i])，作为 LazyList 中每个 item 的 key。
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; the index must come from
     * this same list. Key decides item identity across changes.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
