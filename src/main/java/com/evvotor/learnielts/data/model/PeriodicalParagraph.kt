/*
 * Pairs one paragraph of article text with its translation and a heading flag.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class PeriodicalParagraph(
    val paragraph: String,
    val translation: String,
    @SerializedName("is_heading")
    val isHeading: Boolean
)
