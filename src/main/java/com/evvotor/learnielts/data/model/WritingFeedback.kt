package com.evvotor.learnielts.data.model

/**
 * Correction returned for a submitted writing, the same text that later appears as the
 * submission's correction_feedback.
 */
data class WritingFeedback(
    val feedback: String
)
