/*
 * Describes one publication issue as Gson reads it from snake_case JSON: identifying text fields,
 * a page total, a string-keyed section map and two nullable cover image URLs.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class IssueInfo(
    @SerializedName("publication_name")
    val publicationName: String,
    @SerializedName("publication_type")
    val publicationType: String,
    @SerializedName("publication_date")
    val publicationDate: String,
    @SerializedName("total_pages_count")
    val totalPagesCount: Int,
    @SerializedName("section_map")
    val sectionMap: Map<String, String>,
    @SerializedName("cover_1_img_url")
    val cover1: String?,
    @SerializedName("cover_2_img_url")
    val cover2: String?
)
