package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * Note for one article. A null noteContent is sent as is, without being turned into "".
 */
data class ArticleNoteRequest(
    @SerializedName("article_id") val articleId: Long,
    @SerializedName("note_content") val noteContent: String?
)
