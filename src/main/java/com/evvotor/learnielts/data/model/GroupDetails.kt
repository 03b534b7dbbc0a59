/*
 * Holds one group as Gson reads it, mapping snake_case JSON keys onto fields through
 * SerializedName, with its members nested as a list.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class GroupDetails(
    val id: Int,
    @SerializedName("owner_id") val ownerId: Int,
    val name: String,
    @SerializedName("invite_code") val inviteCode: String?,
    @SerializedName("group_type") val groupType: String,
    @SerializedName("created_at") val createdAt: Date,
    val members: List<GroupMember>
)
