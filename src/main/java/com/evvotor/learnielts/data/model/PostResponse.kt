/*
 * Holds one post as shown in a list, decoded from JSON, with snake_case keys renamed through
 * @SerializedName. Unlike PostDetailResponse, it carries no comments, only the author and tags.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class PostResponse(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    val author: UserInfo,
    val title: String,
    val content: String,
    @SerializedName("cover_image_url") val coverImageUrl: String?,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("review_status") val reviewStatus: String,
    @SerializedName("like_count") val likeCount: Int,
    @SerializedName("is_liked_by_user") val isLikedByUser: Boolean,
    val tags: List<String> = emptyList()
)
