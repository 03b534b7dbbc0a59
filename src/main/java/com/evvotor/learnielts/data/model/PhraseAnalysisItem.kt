package com.evvotor.learnielts.data.model

/**
 * Every field defaults to null, so a partial phrase analysis still parses.
 */
data class PhraseAnalysisItem(
    val phrase: String? = null,
    val phraseType: String? = null,
    val meaning: String? = null,
    val notes: String? = null,
    val exampleSentence: String? = null
)
