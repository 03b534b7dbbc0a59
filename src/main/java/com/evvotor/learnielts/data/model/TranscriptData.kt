/*
 * One TextTrack transcript, deserialized from the JSON sentences array.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class TranscriptData(
    @SerializedName("sentences") val sentences: List<SentenceData>
)
