/*
 * User profile where nickname and avatar may be null, with the avatar mapped from avatar_url.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class UserInfo(
    val id: Int,
    val email: String,
    val nickname: String?,
    @SerializedName("avatar_url")
    // 头像链接，可为空
    val avatarUrl: AvatarUrls?
)
