package com.evvotor.learnielts.data.model

/**
 * One image of a periodical article (JSON image_urls); explanation is its caption.
 */
data class ArticleImage(
    val url: String,
    val explanation: String
)
