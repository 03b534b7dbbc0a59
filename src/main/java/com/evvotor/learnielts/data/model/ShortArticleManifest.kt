/*
 * Maps a JSON manifest with a version string and a list of article strings.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ShortArticleManifest(
    @SerializedName("version") val version: String,
    @SerializedName("articles") val articles: List<String>
)
