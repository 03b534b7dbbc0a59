package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * Stored note of an article, as returned by getNote and saveNote; null when the article has none.
 */
data class ArticleNoteResponse(
    @SerializedName("note_content") val noteContent: String?
)
