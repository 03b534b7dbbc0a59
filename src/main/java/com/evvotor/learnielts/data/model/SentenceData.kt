/*
 * Holds one Gson-mapped sentence: begin and end times, text, a translation that may be null, and
 * its words.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class SentenceData(
    @SerializedName("begin_time") val beginTime: Long,
    @SerializedName("end_time") val endTime: Long,
    val text: String,
    val translation: String?,
    val words: List<WordData>
)
