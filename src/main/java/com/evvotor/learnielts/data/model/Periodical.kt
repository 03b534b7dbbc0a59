package com.evvotor.learnielts.data.model

/**
 * A stored count of zero or less counts as missing and falls through to counting words.
 */
fun PeriodicalArticle.getEffectiveWordCount(): Int {
    // 1. Trust the 'word_count' field if it exists and is greater than 0.
    if (wordCount != null && wordCount > 0) {
        return wordCount
    }
    // 2. If not, calculate it manually from the content.
    return content?.sumOf {
        // Blank paragraphs count 0, since splitting an empty string yields one element; "  two
        // words " trims and splits to 2.
        if (it.paragraph.isBlank()) 0 else it.paragraph.trim().split("\\s+".toRegex()).size
    } ?: 0
}
