package com.evvotor.learnielts.data.model

/**
 * The redeem code is sent exactly as the user typed it.
 */
data class RedeemRequest(
    val code: String
)
