package com.evvotor.learnielts.data.model

/**
 * One passage with its question list; the questions keep the order in which they were given.
 */
data class ReadingPassage(
    val passageId: Int,              // 第几篇文章 (如 1, 2, 3)
    val content: String,             // 阅读原文内容
    val questions: List<Question>    // 题目列表
)
