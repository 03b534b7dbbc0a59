/*
 * Holds two float scores that default to 0 and two text answers that default to empty.
 */
package com.evvotor.learnielts.viewmodel

data class Cet4Score(
    val listeningScore: Float = 0f,
    val readingScore: Float = 0f,
    val writingAnswer: String = "",
    val translationAnswer: String = ""
){ }
