/*
 * Holds a user's account record that Gson builds from JSON, with SerializedName binding snake_case
 * keys such as active_content_group_id to camelCase properties.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only id and email are non-null; vipExpireTime is parsed using whatever date format the Gson
 * instance is configured with.
 */
data class UserProfile(
    val id: Int,
    val email: String,
    val nickname: String?,
    @SerializedName("active_content_group_id")
    val activeContentGroupId: Int?,
    @SerializedName("active_group_type")
    val activeGroupType: String?,
    @SerializedName("avatar_url")
    val avatarUrls: AvatarUrls?,
    @SerializedName("is_vip")
    val isVip: Boolean = false,
    @SerializedName("vip_expire_time")
    val vipExpireTime: Date? = null
)
