/*
 * Records one test answer with its type, correctness and reference.
 */
package com.evvotor.learnielts.ui.screen

data class TestDetail(
    val testType: String,    // 如：根据词义拼写、打字补充例句...
    val userAnswer: String,  // 用户的作答内容
    val correct: Boolean,    // 是否正确
    val referenceInfo: String // 正确答案或例句
)
