/*
 * Holds one recitation as Gson reads it: title, difficulty, optional cover image and text split
 * into sentence entries; @SerializedName maps snake_case keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class RecitationDetail(
    val id: Long,
    val title: String,

    // 内容列表 (每项为一句)
    val content: List<RecitationSentence>,

    @SerializedName("difficulty_level")
    val difficultyLevel: Int,

    // 封面图地址
    @SerializedName("cover_image_url")
    val coverImageUrl: String? = null
)
