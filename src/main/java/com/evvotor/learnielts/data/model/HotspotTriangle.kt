/*
 * Triangular hotspot with an optional explanation and audio_url plus its vertex points; type
 * defaults to "triangle".
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class HotspotTriangle(
    override val type: String = "triangle",
    override val explanation: String?,
    @SerializedName("audio_url")
    override val audioUrl: String?,
    val points: List<Point>
) : HotspotShape()
