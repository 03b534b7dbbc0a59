/*
 * Pairs a numeric id with an oss_path string, both bound through Gson key names.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ShortArticleSnippet(
    @SerializedName("id") val id: Long,
    @SerializedName("oss_path") val oss_path: String
)
