package com.evvotor.learnielts.ui.screen

/**
 * Always returns null for any item, so no stable key is assigned.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
