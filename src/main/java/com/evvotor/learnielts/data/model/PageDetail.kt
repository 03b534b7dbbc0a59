/*
 * Describes one numbered page with its screenshot and preview URLs and the periodical articles on
 * that page.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class PageDetail(
    @SerializedName("page_number")
    val pageNumber: Int,
    @SerializedName("page_screenshot_url")
    val pageScreenshotUrl: String,
    @SerializedName("page_preview_url")
    val pagePreviewUrl: String,
    val articles: List<PeriodicalArticle>
)
