package com.evvotor.learnielts.ui.screen

// Default content type for list items: none.
object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null gives every item the same, unset content type; callers passing it as a key
     * get no explicit item keys, so no stable key is assigned.
     */
    override fun invoke(p1: Any?): Any? = null
}
