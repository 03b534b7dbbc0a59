package com.evvotor.learnielts.data.model

// --- 用于提交的数据模型 ---
data class TestResultForSubmission(
    val word: String,
    val isCorrect: Boolean
)
