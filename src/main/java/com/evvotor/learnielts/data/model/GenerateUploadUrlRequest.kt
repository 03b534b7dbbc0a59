/*
 * Request that names the file to upload, sent under the JSON key "filename".
 */
package com.evvotor.learnielts.data.model

data class GenerateUploadUrlRequest(val filename: String)
