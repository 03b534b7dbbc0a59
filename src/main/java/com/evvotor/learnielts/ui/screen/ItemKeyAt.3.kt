package com.evvotor.learnielts.ui.screen

/**
 * 下标 i → key(items[i])，作为 LazyList 中每个 item 的 key。
 */
private class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must be within items; key decides item identity across changes.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
