package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * oss_path has no SerializedName, so its JSON key must be exactly "oss_path". The optional fields
 * stay null when absent.
 */
data class RecitationSnippet(
    val id: Long,
    val title: String,
    @SerializedName("difficulty_level") val difficultyLevel: Int,
    @SerializedName("cover_image_url") val coverImageUrl: String? = null,
    val oss_path: String? = null,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("word_count") val wordCount: Int? = null
)
