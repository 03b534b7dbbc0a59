/*
 * Holds one map entry with its name, map URL and image URL, and its JSON keys equal the property
 * names.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class MapManifestItem(
    @SerializedName("mapName")
    val mapName: String,

    @SerializedName("mapUrl")
    val mapUrl: String,

    @SerializedName("imageUrl")
    val imageUrl: String
)
