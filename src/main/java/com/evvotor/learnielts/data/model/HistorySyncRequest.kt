package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// --- 用于历史记录同步 ---

// 历史记录同步请求：告诉后端“从哪个时间点开始同步”
// last_sync_time：上次请求历史记录的“时间起点”
data class HistorySyncRequest(
    @SerializedName("last_sync_time") val lastSyncTime: String?
)
