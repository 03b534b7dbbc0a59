package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// 用于同步历史记录的条目
data class HistoryItem(
    @SerializedName("resource_id") val resourceId: String,
    @SerializedName("title") val title: String?
)
