/*
 * Holds one word's review status and when its next review is due, read from snake_case JSON.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class ReviewProgressItem(
    @SerializedName("word")
    val word: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("next_review_at")
    val nextReviewAt: Date
)
