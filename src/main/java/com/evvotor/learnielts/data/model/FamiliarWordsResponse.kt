/*
 * Parses a JSON body whose "words" key holds the user's familiar words.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class FamiliarWordsResponse(
    @SerializedName("words")
    val words: List<String> // 后端返回的所有熟悉单词字符串数组
)
