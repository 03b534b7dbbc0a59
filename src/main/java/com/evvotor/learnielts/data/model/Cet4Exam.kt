package com.evvotor.learnielts.data.model

// 根对象
data class Cet4Exam(
    val examInfo: ExamInfo,
    val parts: List<Part>
)
