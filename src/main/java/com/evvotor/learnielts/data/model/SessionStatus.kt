/*
 * Wraps a single boolean field named ok and carries no other data.
 */
package com.evvotor.learnielts.data.model

data class SessionStatus(
    val ok: Boolean
)
