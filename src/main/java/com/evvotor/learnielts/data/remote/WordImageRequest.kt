/*
 * Carries a list of words; with no annotation, Gson writes it under the key "words".
 */
package com.evvotor.learnielts.data.remote

data class WordImageRequest(
    val words: List<String>
)
