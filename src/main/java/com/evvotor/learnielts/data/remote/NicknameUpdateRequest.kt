package com.evvotor.learnielts.data.remote

/** 更新用户昵称请求体。 */
data class NicknameUpdateRequest(
    val nickname: String
)
