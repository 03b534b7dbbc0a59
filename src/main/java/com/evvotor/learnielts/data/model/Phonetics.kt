package com.evvotor.learnielts.data.model

/**
 * British and American transcriptions; either may be missing and stays null.
 */
data class Phonetics(
    val uk: String? = null,
    val us: String? = null
)
