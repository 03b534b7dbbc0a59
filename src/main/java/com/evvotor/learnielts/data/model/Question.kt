/*
 * Describes one question. Only correctAnswer is non-null; the other text fields and options may be
 * absent.
 */
package com.evvotor.learnielts.data.model

data class Question(
    val questionNumber: Int,
    val questionType: String?,
    val questionText: String?,
    val statement: String?,
    val options: List<Option>?,
    val correctAnswer: String,
    val textToTranslate: String?
)
