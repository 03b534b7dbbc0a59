/*
 * Gson-mapped article holding its author, source and word count, with the content as a list of
 * Sentence values.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ShortArticle(
    @SerializedName("author") val author: String,
    @SerializedName("source") val source: String,
    @SerializedName("content") val content: List<Sentence>,
    @SerializedName("word_count") val wordCount: Int
)
