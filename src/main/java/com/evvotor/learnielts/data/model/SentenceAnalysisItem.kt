/*
 * Holds one sentence's analysis, with every field nullable and defaulting to null.
 */
package com.evvotor.learnielts.data.model

data class SentenceAnalysisItem(
    val originalSentence: String? = null,
    val translation: String? = null,
    val sentenceType: String? = null,
    val syntaxMap: List<SyntaxMapBlock>? = null,
    val overallAnalysis: String? = null
)
