package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Carries a redeem result: a success flag, a message and a nullable new expiry time that Gson
 * reads as a Date.
 */
data class RedeemResponse(
    val success: Boolean,
    val message: String,
    @SerializedName("new_expire_time")
    val newExpireTime: Date?
)
