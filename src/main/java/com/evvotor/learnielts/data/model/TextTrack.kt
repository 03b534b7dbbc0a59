package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// 一个字幕轨道对象 (父层级)
data class TextTrack(
    @SerializedName("title") val title: String?,
    @SerializedName("transcripts") val transcripts: List<TranscriptData>
)
