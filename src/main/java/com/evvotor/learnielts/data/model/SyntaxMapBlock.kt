package com.evvotor.learnielts.data.model

// 这是语法分析图的单个块的数据模型
data class SyntaxMapBlock(
    val blockText: String? = null,
    val blockRole: String? = null,
    val blockAnalysis: String? = null
)
