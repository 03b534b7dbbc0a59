package com.evvotor.learnielts.data.model

/**
 * One chapter of an audio book; chapterIndex is 1-based, paragraph times are ms within audioLink.
 */
data class AudioBookChapter(
    val chapterIndex: Int,
    val chapterTitle: String,
    val audioLink: String,
    val paragraphs: List<Paragraph>
)
