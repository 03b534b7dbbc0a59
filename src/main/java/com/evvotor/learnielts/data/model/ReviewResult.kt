/*
 * Carries one answered review: the word, whether the answer was correct, and the test type.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ReviewResult(
    @SerializedName("word")
    val word: String,
    @SerializedName("is_correct")
    val isCorrect: Boolean,
    @SerializedName("test_type")
    val testType: String
)
