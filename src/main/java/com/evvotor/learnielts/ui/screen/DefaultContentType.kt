package com.evvotor.learnielts.ui.screen

/**
 * 默认 contentType：对任何 item 都返回 null。
 * Returns null for every item, so all rows share one content type and Compose may reuse any row's
 * composition for any other.
 */
internal object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
