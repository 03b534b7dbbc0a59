package com.evvotor.learnielts.ui.screen

// Default per-item lambda: every item maps to null.
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item means no item gets its own key or type.
     */
    override fun invoke(item: Any?): Any? = null
}
