/*
 * Holds one text paragraph with begin and end times, read from the begin_time and end_time JSON
 * keys.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class Paragraph(
    val text: String,
    @SerializedName("begin_time")
    val beginTime: Long,
    @SerializedName("end_time")
    val endTime: Long
)
