package com.evvotor.learnielts.data.model

/**
 * Maps each requested article id to its JSON URL. An id the server does not know is simply
 * absent from the map.
 */
data class ArticleUrlResponse(
    val urls: Map<String, String>
)
