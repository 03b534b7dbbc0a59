/*
 * Groups questions that share one description, keeping their list order.
 */
package com.evvotor.learnielts.data.model

data class QuestionGroup(
    val groupDescription: String,
    val questions: List<Question>
)
