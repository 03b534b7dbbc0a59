package com.evvotor.learnielts.ui.screen

// 单词、中文释义、用户答案及是否答对
data class Quad(val word: String, val chinese: String, val userAnswer: String, val correct: Boolean)
