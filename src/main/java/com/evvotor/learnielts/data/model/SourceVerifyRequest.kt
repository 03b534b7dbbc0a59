package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// Request body for verifying a source
data class SourceVerifyRequest(
    @SerializedName("source_id") val sourceId: Int,
    @SerializedName("token") val token: String
)
