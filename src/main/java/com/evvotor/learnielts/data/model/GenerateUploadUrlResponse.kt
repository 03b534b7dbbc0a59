/*
 * Reply that holds an upload URL and an object key; the property names are the snake_case JSON
 * keys as they stand.
 */
package com.evvotor.learnielts.data.model

data class GenerateUploadUrlResponse(
    val upload_url: String,
    val object_key: String
)
