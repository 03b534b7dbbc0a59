/*
 * Holds one word's text with begin and end times, read from the begin_time and end_time keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class WordData(
    @SerializedName("begin_time")
    val beginTime: Int,
    @SerializedName("end_time")
    val endTime: Int,
    val text: String
)
