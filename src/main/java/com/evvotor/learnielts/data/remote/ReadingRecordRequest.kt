/*
 * Request body for one read resource, giving its id, type, word count and an optional title, with
 * each field sent under its snake_case JSON key.
 */
package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

data class ReadingRecordRequest(
    @SerializedName("resource_id") val resourceId: String,
    @SerializedName("resource_type") val resourceType: String,
    @SerializedName("word_count") val wordCount: Int,
    @SerializedName("title") val title: String?
)
