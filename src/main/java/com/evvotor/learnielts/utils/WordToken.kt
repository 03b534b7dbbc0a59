/*
 * Holds a word together with two integer positions, start and end.
 */
package com.evvotor.learnielts.utils

data class WordToken(val word: String, val start: Int, val end: Int)
