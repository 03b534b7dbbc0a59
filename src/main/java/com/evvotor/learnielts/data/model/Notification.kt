/*
 * Holds one notification as JSON-mapped data, and @SerializedName links snake_case keys such as
 * publish_date to the camelCase properties.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class Notification(
    val id: String,
    val type: String,
    val title: String,
    val summary: String?,
    @SerializedName("icon_url")
    val iconUrl: String?,
    val body: String?,
    @SerializedName("publish_date")
    val publishDate: String,
    @SerializedName("oss_path")
    val ossPath: String? = null
)
