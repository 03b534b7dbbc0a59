/*
 * Gson model of one post comment, mapping snake_case JSON keys to fields and nesting the
 * commenting user's details.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class CommentWithUser(
    val id: Int,
    @SerializedName("post_id") val postId: Int,
    @SerializedName("user_id") val userId: Int,
    val content: String,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("created_at") val createdAt: Date,
    val user: UserInfo
)
