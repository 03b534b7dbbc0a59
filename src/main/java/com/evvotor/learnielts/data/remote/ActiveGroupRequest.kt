package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

/** 设置当前内容小组请求体。 */
data class ActiveGroupRequest(
    @SerializedName("group_id") val groupId: Int
)
