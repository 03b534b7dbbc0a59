package com.evvotor.learnielts.data.model

/**
 * Pairs a paragraph's text with its label; the empty body adds no members.
 */
data class ReadingParagraph(val label: String, val content: String) {}
