/*
 * Request body that carries one article's numeric id under the JSON key "article_id".
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class FavoriteArticleRequest(
    @SerializedName("article_id")
    val articleId: Int
)
