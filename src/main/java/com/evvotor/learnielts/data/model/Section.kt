/*
 * Models one exercise section read from JSON, which can hold a single passage, several passages,
 * paragraphs, a word bank, questions or question groups.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only sectionId and directions are non-nullable, and every other field may be null.
 */
data class Section(
    val sectionId: String,
    val directions: String,
    val passageTitle: String?,
    val passage: String?,
    val paragraphs: List<ReadingParagraph>?,
    val wordBank: List<WordBankItem>?,
    val questions: List<Question>?,
    val passages: List<ReadingPassage>?,
    @SerializedName("questionGroups") val questionGroups: List<QuestionGroup>?,
    val subType: String?,
    val options: List<ReadingParagraph>?,
    val sequence: List<String>?,
    val sourceText: String?,
    val imageUrl: String?,
)
