package com.evvotor.learnielts.viewmodel

/**
 * 单词快闪的一个词：单词、词典里的中文释义、图片地址（没有图片时为空串）。
 */
data class WordFlashItem(
    val word: String,
    val definition: String,
    val imagePath: String
)
