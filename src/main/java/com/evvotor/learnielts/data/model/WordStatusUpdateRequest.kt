package com.evvotor.learnielts.data.model

/**
 * New learning status of one word; the status string is sent unchecked, like the values of the
 * star-map status map.
 */
data class WordStatusUpdateRequest(
    val word: String,
    val status: String
)
