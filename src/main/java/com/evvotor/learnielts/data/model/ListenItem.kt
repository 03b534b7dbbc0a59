/*
 * Describes one listening entry mapped from snake_case JSON keys to Kotlin properties.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.time.LocalDate

/**
 * Source, category, publish date and video URL may be absent, while the title and the thumbnail,
 * audio and text-track URLs are declared non-null.
 */
data class ListenItem(
    val id: String,
    val title: String,
    val source: String?,
    val category: String?,
    @SerializedName("publish_date")
    val publishDate: LocalDate?,

    @SerializedName("thumbnail_url")
    val thumbnailUrl: String,

    @SerializedName("audio_url")
    val audioUrl: String,

    @SerializedName("video_url")
    val videoUrl: String?,

    @SerializedName("text_track_url")
    val textTrackUrl: String,
)
