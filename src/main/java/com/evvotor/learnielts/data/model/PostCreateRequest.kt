package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// 发帖请求 (JSON 版本，字段与 multipart 版本相同)
data class PostCreateRequest(
    val title: String,
    val content: String,
    val tags: String,
    @SerializedName("group_id") val groupId: Int
)
