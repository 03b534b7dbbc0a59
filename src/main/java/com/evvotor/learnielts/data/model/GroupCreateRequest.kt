/*
 * Request that creates a group from a name and a type, sent as "group_type".
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class GroupCreateRequest(
    val name: String,
    @SerializedName("group_type") val groupType: String
)
