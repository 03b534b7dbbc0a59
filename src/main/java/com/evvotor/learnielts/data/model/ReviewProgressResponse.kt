/*
 * Wraps the list of per-word review progress entries found under the JSON key items.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class ReviewProgressResponse(
    @SerializedName("items")
    val items: List<ReviewProgressItem>
)
