package com.evvotor.learnielts.data.model

// 解析后的考试信息数据类
data class ExamInfo(
    val title: String,           // 完整的标题
    val englishTitle: String,    // 英文名称
    val year: Int,              // 年份
    val month: Int?,            // 月份
    val setNumber: Int?,        // 套数
    val fullId: String          // 完整的考试ID
)
