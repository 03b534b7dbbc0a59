package com.evvotor.learnielts.data.remote

/**
 * Short-lived DashScope token, passed as the apiKey of the realtime recognizer.
 */
data class DashScopeTokenResponse(
    val token: String
)
