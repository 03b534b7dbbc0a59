/*
 * Response wrapper holding the lapsed words read from the JSON "words" array.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class LapsedWordsResponse(
    @SerializedName("words")
    val words: List<String>
)
