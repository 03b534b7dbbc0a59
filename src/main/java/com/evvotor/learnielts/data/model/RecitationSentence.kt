package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import com.evvotor.learnielts.utils.WordToken

/**
 * originalTokens is a transient field, so Gson neither writes nor reads it and it must be filled
 * after parsing.
 */
data class RecitationSentence(
    val sentence: String,
    val translation: String,

    // 这一句的独立音频 URL
    @SerializedName("audio_url")
    val audioUrl: String? = null,

    // 原始单词列表，不参与序列化，仅作为内存缓存
    @Transient
    val originalTokens: List<WordToken> = emptyList()
)
