package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Returns the voice file value read from the JSON key voice_file.
 */
data class SentenceVoiceResponse(
    @SerializedName("voice_file") val voiceFile: String
)
