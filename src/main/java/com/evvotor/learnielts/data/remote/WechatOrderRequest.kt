package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Orders one product type, sent under the JSON key product_type.
 */
data class WechatOrderRequest(
    @SerializedName("product_type") val productType: String
)
