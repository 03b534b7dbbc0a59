/*
 * Groups four score breakdowns (Words, Sentences, Structure, Content), each read from a
 * capitalized JSON key into ScoreCategoryDetail.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ScoreCategories(
    @SerializedName("Words") val words: ScoreCategoryDetail,
    @SerializedName("Sentences") val sentences: ScoreCategoryDetail,
    @SerializedName("Structure") val structure: ScoreCategoryDetail,
    @SerializedName("Content") val content: ScoreCategoryDetail
)
