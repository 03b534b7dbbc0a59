/*
 * Pairs a sentence's detail with its list of suggestions, read from capitalized JSON keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class SentenceComment(
    @SerializedName("Suggestions")
    val suggestions: List<Suggestion>,
    @SerializedName("Sentence")
    val sentence: SentenceDetail
)
