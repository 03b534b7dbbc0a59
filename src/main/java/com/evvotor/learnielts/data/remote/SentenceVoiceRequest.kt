package com.evvotor.learnielts.data.remote

/**
 * Names a word and an integer index; no keys are renamed.
 */
data class SentenceVoiceRequest(
    val word: String,
    val index: Int
)
