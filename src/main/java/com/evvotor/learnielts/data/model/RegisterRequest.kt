package com.evvotor.learnielts.data.model

/**
 * Sent as JSON, unlike login, which posts the same two fields form-encoded.
 */
data class RegisterRequest(
    val username: String,
    val password: String
)
