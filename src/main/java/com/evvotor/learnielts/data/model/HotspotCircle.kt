/*
 * A circular hotspot, set by a center point and a radius, with the type, explanation and audio
 * fields of HotspotShape.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class HotspotCircle(
    override val type: String = "circle",
    override val explanation: String?,

    @SerializedName("audio_url")
    override val audioUrl: String?,

    val center: Point,
    val radius: Double
) : HotspotShape()
