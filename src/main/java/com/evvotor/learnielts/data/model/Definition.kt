package com.evvotor.learnielts.data.model

// 定义
data class Definition(
    val partOfSpeech: String? = null,
    val meaningInContext: String? = null,
    val usage: List<String>? = null,
    val notes: String? = null
)
