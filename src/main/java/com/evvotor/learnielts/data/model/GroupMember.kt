/*
 * One group member as Gson reads it; the nickname and avatar may be null, but the role may not.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class GroupMember(
    @SerializedName("user_id") val userId: Int,
    val nickname: String?,
    @SerializedName("avatar_url") val avatarUrl: AvatarUrls?,
    val role: String
)
