/*
 * Maps one favorite entry from JSON. The server's "resource_id" fills articleId as a String, and
 * the title, word count and creation time may be null.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class FavoriteItem(
    @SerializedName("resource_id")
    val articleId: String,

    @SerializedName("title")
    val title: String?,

    @SerializedName("word_count")
    val wordCount: Int? = 0,

    @SerializedName("created_at")
    val createdAt: String? = null
)
