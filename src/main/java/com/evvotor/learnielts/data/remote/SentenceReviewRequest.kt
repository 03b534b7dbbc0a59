package com.evvotor.learnielts.data.remote

/**
 * Pairs a word with one sentence to review; no keys are renamed.
 */
data class SentenceReviewRequest(
    val word: String,
    val sentence: String
)
