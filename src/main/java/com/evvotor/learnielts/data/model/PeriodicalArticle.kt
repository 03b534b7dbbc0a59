/*
 * Describes one periodical article as Gson-mapped data, with snake_case JSON keys mapped onto
 * camelCase properties through SerializedName.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * wordCount may be null or zero, and getEffectiveWordCount then counts whitespace-separated words
 * in content instead. The two continuation ids default to null when a constructor call omits them.
 */
data class PeriodicalArticle(
    val id: String,
    val title: String?,
    @SerializedName("title_translation")
    val titleTranslation: String?,
    @SerializedName("word_count")
    val wordCount: Int?,
    val content: List<PeriodicalParagraph>?,
    @SerializedName("image_urls")
    val imageUrls: List<ArticleImage>?,
    @SerializedName("hotspot_boxes")
    val hotspotBoxes: List<Hotspot>?,
    @SerializedName("image_info")
    val imageInfo: ImageInfo?,
    // Links to the article this one continues from / on across pages
    @SerializedName("continued_from_article_id")
    val continuedFromArticleId: String? = null,
    @SerializedName("continued_on_article_id")
    val continuedOnArticleId: String? = null
)
