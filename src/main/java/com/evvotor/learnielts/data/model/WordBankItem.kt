/*
 * Pairs a display label with a word; neither may be null.
 */
package com.evvotor.learnielts.data.model

data class WordBankItem(
    val label: String,
    val word: String
)
