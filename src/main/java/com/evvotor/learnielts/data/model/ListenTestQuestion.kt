/*
 * Holds one question of a listening test as parsed from JSON, with its choices, correct answer and
 * an optional explanation.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ListenTestQuestion(
    @SerializedName("question_id")
    val questionId: Int,

    @SerializedName("question_text")
    val questionText: String,

    @SerializedName("options")
    val options: Map<String, String>,

    @SerializedName("correct_answer")
    val correctAnswer: String,
    @SerializedName("explanation")
    val explanation: String?
)
