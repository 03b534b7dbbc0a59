package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * One article in a list or manifest. Only the id is required; title, source and thumbnail stay
 * null when the JSON omits them.
 */
data class ArticleSnippet(
    val id: Long,
    val title: String?,
    val source: String?,
    @SerializedName("thumbnail_url") val thumbnailUrl: String?
)
