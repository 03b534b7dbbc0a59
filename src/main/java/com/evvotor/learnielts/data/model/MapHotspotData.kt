/*
 * Reads the JSON key image_file into imageUrl and groups HotspotShape lists under string keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class MapHotspotData(
    @SerializedName("image_file")
    val imageUrl: String,

    @SerializedName("hotspots")
    val hotspots: Map<String, List<HotspotShape>>
)
