/*
 * Request body that sets or clears an article's favorite flag, and sends the article's title and
 * word count with it.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class FavoriteRequest(
    @SerializedName("article_id") val articleId: String,
    @SerializedName("is_favorite") val isFavorite: Boolean,
    @SerializedName("article_title") val title: String?,
    @SerializedName("word_count") val wordCount: Int?
)
