/*
 * Lists a word's noun, verb, adjective and adverb forms; each defaults to null.
 */
package com.evvotor.learnielts.data.model

data class WordFamily(
    val noun: String? = null,
    val verb: String? = null,
    val adjective: String? = null,
    val adverb: String? = null
)
