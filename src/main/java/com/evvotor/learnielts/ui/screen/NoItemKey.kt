package com.evvotor.learnielts.ui.screen

// Default content type for lazy list items: none.
object NoItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override operator fun invoke(item: Any?) = null
}
