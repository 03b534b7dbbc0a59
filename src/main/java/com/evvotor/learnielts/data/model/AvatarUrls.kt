/*
 * Carries three avatar image sizes, each null when the JSON leaves it out.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class AvatarUrls(
    @SerializedName("large") val large: String?,
    @SerializedName("medium") val medium: String?,
    @SerializedName("small") val small: String?
)
