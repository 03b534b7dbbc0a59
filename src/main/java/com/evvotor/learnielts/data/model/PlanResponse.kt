package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * A plan as stored on the server. id is the server-assigned plan id that the other plan calls
 * take.
 */
data class PlanResponse(
    val id: Int,
    @SerializedName("plan_name") val planName: String,
    val category: String,
    val filename: String,
    @SerializedName("daily_count") val dailyCount: Int
)
