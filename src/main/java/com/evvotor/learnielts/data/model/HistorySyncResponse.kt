package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// 后端返回：里面包含“一批文章”和“这次同步用的服务器时间”
// new_articles：后端返回的“新文章列表”
data class HistorySyncResponse(
    @SerializedName("new_articles") val newArticles: List<HistoryItem>,
    @SerializedName("server_sync_time") val serverSyncTime: String
)
