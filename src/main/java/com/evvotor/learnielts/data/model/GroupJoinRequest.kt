package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// 申请加入小组请求
data class GroupJoinRequest(
    @SerializedName("invite_code") val inviteCode: String
)
