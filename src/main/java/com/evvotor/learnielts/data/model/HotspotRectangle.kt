/*
 * A rectangular hotspot bounded by a RectCoords value; its type defaults to "rectangle" when it is
 * built in Kotlin code.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class HotspotRectangle(
    override val type: String = "rectangle",
    override val explanation: String?,

    @SerializedName("audio_url")
    override val audioUrl: String?,

    val rect: RectCoords
) : HotspotShape()
