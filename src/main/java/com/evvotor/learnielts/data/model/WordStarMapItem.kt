package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

/**
 * Names a map and its URL; the SerializedName keys equal the property names, so the JSON keys stay
 * fixed if a property is renamed.
 */
data class WordStarMapItem(
    @SerializedName("mapName")
    val mapName: String,
    @SerializedName("mapUrl")
    val mapUrl: String
)
