/*
 * Groups vocabulary, phrase and sentence analysis results; each list is nullable and defaults to
 * null.
 */
package com.evvotor.learnielts.data.model

data class LinguisticAnalysis(
    val vocabularyAnalysis: List<VocabularyAnalysisItem>? = null,
    val phraseAnalysis: List<PhraseAnalysisItem>? = null,
    val sentenceAnalysis: List<SentenceAnalysisItem>? = null
)
