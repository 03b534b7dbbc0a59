/*
 * Holds one listening test, with its title, source, category and test id, plus its questions in
 * the order the JSON array gives them.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ListenTest(
    @SerializedName("title")
    val title: String,

    @SerializedName("source")
    val source: String,

    @SerializedName("category")
    val category: String,

    @SerializedName("test_id")
    val testId: String,

    @SerializedName("questions")
    val questions: List<ListenTestQuestion>
)
