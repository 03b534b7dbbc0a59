/*
 * Models one sentence with its translation, optional audio links, begin and end times, and
 * linguistic analysis, filled from snake_case JSON keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * The sentence text is read from whichever of the keys sentence, text or paragraph is present.
 */
data class Sentence(
    @SerializedName(value = "sentence", alternate = ["text", "paragraph"])
    val sentence: String,
    val translation: String,
    @SerializedName("audio_url") val audioUrl: String? = null,
    @SerializedName("chinese_translation_audio_url") val chineseTranslationAudioUrl: String? = null,
    @SerializedName("is_heading") val isHeading: Boolean = false,
    @SerializedName("begin_time") val begin_time: Long? = null,
    @SerializedName("end_time") val end_time: Long? = null,
    val linguisticAnalysis: LinguisticAnalysis? = null
)
