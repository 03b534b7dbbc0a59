package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * Ids of the articles whose JSON URLs are looked up; they are Strings, like the Room ids.
 */
data class ArticleUrlRequest(
    @SerializedName("article_ids") val articleIds: List<String>
)
