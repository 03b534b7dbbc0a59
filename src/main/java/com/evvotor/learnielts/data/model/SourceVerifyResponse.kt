package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// Response from the source verification endpoint
data class SourceVerifyResponse(
    @SerializedName("source_id") val sourceId: Int,
    @SerializedName("real_url") val realUrl: String,
    @SerializedName("message") val message: String
)
