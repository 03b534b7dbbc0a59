/*
 * Request body with an object key, a word and a plan_id; property names already use snake_case.
 */
package com.evvotor.learnielts.data.model

data class SubmitOssForRecognitionRequest(
    val object_key: String,
    val word: String,
    val plan_id: Int
)
