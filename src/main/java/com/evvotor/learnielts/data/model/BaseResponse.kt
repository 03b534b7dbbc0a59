package com.evvotor.learnielts.data.model

/**
 * Plain reply holding only a message; callers treat exactly "Success" as success.
 */
data class BaseResponse(
    val message: String
)
