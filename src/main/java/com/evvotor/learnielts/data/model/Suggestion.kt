package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// 单个建议项的数据模型
data class Suggestion(
    @SerializedName("Type") val type: String,
    @SerializedName("ErrorType") val errorType: String,
    @SerializedName("Origin") val origin: String,
    @SerializedName("Replace") val replace: String,
    @SerializedName("Message") val message: String,
    // 错误在文本中的位置
    @SerializedName("ErrorPosition") val errorPosition: List<Int>
)
