package com.evvotor.learnielts.ui.screen

/**
 * Returns null for every item, so callers passing it as a key get no explicit item keys.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
