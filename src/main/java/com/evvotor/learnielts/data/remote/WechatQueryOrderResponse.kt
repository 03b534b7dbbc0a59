package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Query result with the order status and a nullable VIP expiry date.
 */
data class WechatQueryOrderResponse(
    @SerializedName("status") val status: String,
    @SerializedName("vip_expire_time") val vipExpireTime: Date?
)
