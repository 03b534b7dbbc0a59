/*
 * Carries the single recognized text string returned by a recognition call.
 */
package com.evvotor.learnielts.data.model

data class TransientRecognitionResponse(
    val recognized_text: String
)
