/*
 * Holds one answer choice as a label and its text.
 */
package com.evvotor.learnielts.data.model

data class Option(
    val label: String,
    val text: String
)
