/*
 * Holds one category's name, fractional score and whole-number percentage, read from capitalized
 * JSON keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ScoreCategoryDetail(
    @SerializedName("Name") val name: String,
    @SerializedName("Score") val score: Double,
    @SerializedName("Percentage") val percentage: Int
)
