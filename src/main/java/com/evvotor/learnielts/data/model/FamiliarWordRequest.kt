/*
 * Gson request body that sends a single word under the JSON key "word".
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class FamiliarWordRequest(
    @SerializedName("word")
    val word: String
)
