/*
 * Wraps a JSON "items" array of word entries into a Kotlin list.
 */
package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

data class WordCollectionResponse(
    @SerializedName("items") val items: List<WordCollectionItem>
)
