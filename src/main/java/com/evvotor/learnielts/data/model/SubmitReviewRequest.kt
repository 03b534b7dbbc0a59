/*
 * Gson request body sending a review batch's per-item results under snake_case JSON keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class SubmitReviewRequest(
    @SerializedName("review_batch_id")
    val reviewBatchId: String,
    @SerializedName("plan_id")
    val planId:Int,
    @SerializedName("results")
    val results: List<ReviewResult>
)
