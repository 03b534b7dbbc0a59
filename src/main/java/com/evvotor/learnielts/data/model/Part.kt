/*
 * Holds one part of a test: id, title, type and directions are required, and every other field is
 * nullable.
 */
package com.evvotor.learnielts.data.model

data class Part(
    val partId: String,
    val partTitle: String,
    val partType: String,
    val totalTime: Int?,
    val directions: String,
    val audioUrl: String?,
    val sections: List<Section>?,
    val sourceText: String?,
    val passage: String?,
    val questions: List<Question>?
)
