/*
 * Holds one word and its definition, read by Gson from JSON keys "word" and "definition".
 */
package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName

data class WordCollectionItem(
    @SerializedName("word") val word: String,
    @SerializedName("definition") val definition: String,
)
