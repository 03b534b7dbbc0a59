/*
 * Describes one music track by its name, its audio URL and a separate beats URL, all mapped from
 * snake_case JSON keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class WordFlashMusicItem(
    @SerializedName("music_name")
    val musicName: String,
    @SerializedName("music_url")
    val musicUrl: String,
    @SerializedName("beats_url")
    val beatsUrl: String
)
