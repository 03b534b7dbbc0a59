/*
 * Describes one analysed vocabulary term, grouping its pronunciation, meanings, related word forms
 * and an example sentence.
 */
package com.evvotor.learnielts.data.model

/**
 * Every property defaults to null, so callers must handle any missing part.
 */
data class VocabularyAnalysisItem(
    val term: String? = null,
    val phonetics: Phonetics? = null,
    val definitions: List<Definition>? = null,
    val wordFamily: WordFamily? = null,
    val synonyms: List<String>? = null,
    val antonyms: List<String>? = null,
    val exampleSentence: String? = null
)
