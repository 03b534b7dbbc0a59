/*
 * Holds one audio book's full record as Gson reads it, mapping snake_case JSON keys onto camelCase
 * properties.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * Either image URL may be null when the JSON lacks it.
 */
data class AudioBookDetail(
    @SerializedName("book_name") val bookName: String,
    val author: String,
    val reader: String,
    @SerializedName("word_count") val wordCount: Int,
    val chapters: List<AudioBookChapter>,
    @SerializedName("cover_image_url") val coverImageUrl: String?,
    @SerializedName("thumbnail_image_url") val thumbnailImageUrl: String?
)
