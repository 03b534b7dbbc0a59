/*
 * Order creation result: the server's payment parameters, as strings under their own JSON keys,
 * plus the order number used to query the order later.
 */
package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

data class WechatOrderResponse(
    @SerializedName("appid") val appId: String,
    @SerializedName("partnerid") val partnerId: String,
    @SerializedName("prepayid") val prepayId: String,
    @SerializedName("package") val packageValue: String,
    @SerializedName("noncestr") val nonceStr: String,
    @SerializedName("timestamp") val timeStamp: String,
    @SerializedName("sign") val sign: String,
    @SerializedName("order_no") val orderNo: String
)
