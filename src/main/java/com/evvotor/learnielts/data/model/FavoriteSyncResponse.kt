/*
 * Sync reply that reads its favorites from the JSON key "new_articles" and keeps the server's sync
 * time as raw text.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class FavoriteSyncResponse(
    @SerializedName("new_articles") val favorites: List<FavoriteItem> = emptyList(),
    @SerializedName("server_sync_time") val serverSyncTime: String? = null
)
