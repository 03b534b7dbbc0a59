/*
 * Gson model pairing a word_date string with that date's words.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class DailyWords(
    @SerializedName("word_date")
    val wordDate: String,
    val words: List<String>
)
