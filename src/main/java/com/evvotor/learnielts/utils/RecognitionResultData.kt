package com.evvotor.learnielts.utils

// 识别结果数据类
data class RecognitionResultData(
    val isIntermediate: Boolean,
    val recognizedText: String
)
