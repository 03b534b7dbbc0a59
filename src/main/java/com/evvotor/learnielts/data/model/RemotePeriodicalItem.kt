/*
 * Holds one periodical entry that Gson reads from snake_case JSON keys; the local file name comes
 * from the last path segment of savaUrl.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class RemotePeriodicalItem(
    @SerializedName("publication_name") val publicationName: String,
    @SerializedName("publication_type") val publicationType: String,
    @SerializedName("publication_date") val publicationDate: String,
    @SerializedName("sava_url") val savaUrl: String,
    @SerializedName("key_url") val keyUrl: String?,
    @SerializedName("cover_img") val coverImg: List<String>?
) {
    /**
     * Takes the text after the last slash, so "a/b/issue.pdf" gives "issue.pdf"; a URL without a
     * slash is returned whole.
     */
    val savaFileName: String
        get() = savaUrl.substringAfterLast("/")
}
