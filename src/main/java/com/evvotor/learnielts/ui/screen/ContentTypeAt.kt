package com.evvotor.learnielts.ui.screen

/**
 * 同理，返回每个 item 的类型信息让 LazyList 复用。
 */
private class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must be within items; equal types let LazyList reuse compositions.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
