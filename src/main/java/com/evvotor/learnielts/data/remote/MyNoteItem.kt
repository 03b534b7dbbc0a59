package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One of the user's notes: the article it belongs to and the note text.
 */
data class MyNoteItem(
    @SerializedName("article_id") val articleId: Long,
    @SerializedName("article_title") val articleTitle: String?,
    @SerializedName("note_content") val noteContent: String?
)
