package com.evvotor.learnielts.ui.screen

// Default content type for list items: none.
object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null gives every item the same, unset content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
