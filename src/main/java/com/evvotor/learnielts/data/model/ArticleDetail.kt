package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.time.LocalDate

/**
 * Full article, parsed by Gson from the API or the CDN. The snake_case keys map through
 * SerializedName, and the camelCase spelling that ArticleDetailEntity uses is accepted as an
 * alternate. publishDate needs a registered LocalDate adapter.
 */
data class ArticleDetail(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val summary: String?,
    @SerializedName(value = "difficulty_level", alternate = ["difficultyLevel"])
    val difficultyLevel: Int?,
    val source: String?,
    @SerializedName(value = "cover_image_url", alternate = ["coverImageUrl"])
    val coverImageUrl: String?,
    @SerializedName(value = "audio_url", alternate = ["audioUrl"])
    val audioUrl: String?,
    @SerializedName(value = "thumbnail_url", alternate = ["thumbnailUrl"])
    val thumbnailUrl: String?,
    @SerializedName(value = "publish_date", alternate = ["publishDate"])
    val publishDate: LocalDate,

    // 正文 (每项为一句)
    val content: List<Sentence>
)
