/*
 * Holds one post as decoded from JSON, with its author and comments attached. @SerializedName maps
 * snake_case keys such as like_count and is_liked_by_user onto camelCase fields.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Carries the same post fields as PostResponse, plus the comments list.
 */
data class PostDetailResponse(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    val title: String,
    val content: String,
    @SerializedName("cover_image_url") val coverImageUrl: String?,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("review_status") val reviewStatus: String,
    @SerializedName("like_count") val likeCount: Int,
    @SerializedName("is_liked_by_user") val isLikedByUser: Boolean,
    val author: UserInfo,
    val comments: List<CommentWithUser>,
    val tags: List<String> = emptyList()
)
