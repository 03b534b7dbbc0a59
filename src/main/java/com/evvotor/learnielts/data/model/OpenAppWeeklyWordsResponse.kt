/*
 * Pairs a publish date with its weekly word items, read from the publish_date and weekly_words
 * JSON keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class OpenAppWeeklyWordsResponse(
    @SerializedName("publish_date")
    val publishDate: String,
    @SerializedName("weekly_words")
    val weeklyWords: List<OpenAppWeeklyWordsItem>
)
