package com.evvotor.learnielts.data.model

/**
 * Carries the one-time WeChat authorization code, which the server exchanges for a token.
 */
data class WechatLoginRequest(
    val code: String
)
