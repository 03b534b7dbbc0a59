package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * New word plan: its name, the category and .db file it draws words from, and the number of new
 * words per day.
 */
data class PlanCreateRequest(
    @SerializedName("plan_name") val planName: String,
    val category: String,
    val filename: String,
    @SerializedName("daily_count") val dailyCount: Int
)
