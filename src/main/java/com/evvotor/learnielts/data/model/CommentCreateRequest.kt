/*
 * Request body for a new comment; image_url stays null unless given.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class CommentCreateRequest(
    val content: String,
    @SerializedName("image_url") val imageUrl: String? = null
)
