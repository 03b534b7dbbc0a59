/*
 * Pairs a launch-screen layout name with the URL of its content, both read from snake_case JSON.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class LaunchScreenSwitcher(
    @SerializedName("layout_to_use")
    val layoutToUse: String,
    @SerializedName("content_url")
    val contentUrl: String
)
