/*
 * Describes an audio book list entry; detail_oss_path keeps its JSON key as its own property name.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class AudioBookSnippet(
    @SerializedName("book_name") val bookName: String,
    val author: String,
    val reader: String,
    @SerializedName("thumbnail_image_url") val thumbnailImageUrl: String?,
    val detail_oss_path: String
)
