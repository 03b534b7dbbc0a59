/*
 * Gson model of a card: background image URL, title, content and button label, all declared
 * non-null strings.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class Endorsement(
    @SerializedName("background_image_url")
    val backgroundImageUrl: String,

    @SerializedName("title")
    val title: String,

    @SerializedName("content")
    val content: String,

    @SerializedName("button_text")
    val buttonText: String
)
