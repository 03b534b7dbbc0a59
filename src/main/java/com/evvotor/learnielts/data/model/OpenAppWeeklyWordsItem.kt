/*
 * Holds one weekly word entry with its text, translation, and optional source and pics.
 */
package com.evvotor.learnielts.data.model

data class OpenAppWeeklyWordsItem(
    val word: String,
    val title: String,
    val source: String?,
    val text: String,
    val translation: String,
    val pics: String?
)
