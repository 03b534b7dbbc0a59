/*
 * Group read from JSON, with snake_case keys mapped to camelCase properties. inviteCode may be
 * null, and "created_at" is parsed into a Date.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Group(
    val id: Int,
    @SerializedName("owner_id") val ownerId: Int,
    val name: String,
    @SerializedName("invite_code") val inviteCode: String?,
    @SerializedName("group_type") val groupType: String,
    @SerializedName("created_at") val createdAt: Date
)
