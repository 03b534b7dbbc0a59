package com.evvotor.learnielts.data.model

// 语音识别服务响应
data class SpeechRecognitionResponse(
    val recognized_text: String,
    val is_correct: Boolean,
    val correct_word: String,
    val message: String
)
