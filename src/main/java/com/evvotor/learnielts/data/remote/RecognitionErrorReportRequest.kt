package com.evvotor.learnielts.data.remote

/** 识别题目纠错上报请求体。 */
data class RecognitionErrorReportRequest(
    val word: String,
    val attempts: List<String>
)
