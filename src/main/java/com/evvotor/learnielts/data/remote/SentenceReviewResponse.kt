package com.evvotor.learnielts.data.remote

/**
 * Carries the review result as a single feedback string, unrenamed.
 */
data class SentenceReviewResponse(
    val feedback: String
)
