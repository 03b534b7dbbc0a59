package com.evvotor.learnielts.ui.screen

/**
 * 默认 contentType：对任何 item 都返回 null。
 */
private val DefaultContentType: (Any?) -> Any? = { null }
