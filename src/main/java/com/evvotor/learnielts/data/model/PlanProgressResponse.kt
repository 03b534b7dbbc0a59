package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * Progress of one plan: words learned so far out of the plan's total.
 */
data class PlanProgressResponse(
    @SerializedName("learned_count") val learnedCount: Int,
    @SerializedName("total_count") val totalCount: Int
)
