/*
 * Maps the capitalized JSON keys Sentence, ParaID and SentenceID onto a string and two integer
 * ids.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class SentenceDetail(
    @SerializedName("Sentence")
    val sentence: String,

    @SerializedName("ParaID")
    val paraID: Int,

    @SerializedName("SentenceID")
    val sentenceID: Int
)
