package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

// Dữ liệu gửi lên khi nộp bài
data class WritingSubmissionRequest(
    @SerializedName("prompt_id") val promptId: Long,
    @SerializedName("content") val content: String
)
