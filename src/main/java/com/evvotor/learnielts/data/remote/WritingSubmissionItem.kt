/*
 * Holds one writing submission read from snake_case JSON keys, with the prompt it answers, its
 * text and when it was sent.
 */
package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The correction feedback is nullable and defaults to null, so a submission can exist before any
 * feedback is given.
 */
data class WritingSubmissionItem(
    @SerializedName("prompt_id") val promptId: Long,
    @SerializedName("prompt_title") val promptTitle: String,
    @SerializedName("content") val content: String,
    @SerializedName("submitted_at") val submittedAt: Date,
    @SerializedName("correction_feedback") val correctionFeedback: String? = null,
)
