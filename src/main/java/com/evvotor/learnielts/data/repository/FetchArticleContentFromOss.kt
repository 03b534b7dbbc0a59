/*
 * Downloads one OSS object as text, retrying once after an access error. The first attempt uses
 * the given client. If the exception message mentions Forbidden or AccessDenied, onAuthExpired
 * supplies a new client and the request is rebuilt and sent again. Any other failure, a null
 * client or a failed retry returns null.
 */
package com.evvotor.learnielts.data.repository

import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.model.GetObjectRequest

internal suspend fun fetchArticleContentFromOss(
    objectKey: String,
    bucketName: String,
    ossClient: OSS,
    onAuthExpired: suspend () -> OSS?
): String? {
    return try {
        android.util.Log.d("调试-Repo", "Downloading from OSS: $objectKey")
        val getObjectRequest = GetObjectRequest(bucketName, objectKey)
        val getObjectSample = ossClient.getObject(getObjectRequest)
        val inputStream = getObjectSample.objectContent
        // The whole body is read into one String, UTF-8 by default, and use closes the stream even
        // if reading throws.
        inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        // Forbidden or AccessDenied usually means the STS credentials have expired
        if (e.message?.contains("Forbidden") == true || e.message?.contains("AccessDenied") == true) {
            android.util.Log.w("调试-Repo", "OSS Access Denied. STS token might be expired. Refreshing...")
            val newClient = onAuthExpired() // Returns the new client after refreshing

            if (newClient != null) {
                try {
                    android.util.Log.d("调试-Repo", "Retrying download with new OSS client...")
                    val retryRequest = GetObjectRequest(bucketName, objectKey)
                    val retrySample = newClient.getObject(retryRequest)
                    return retrySample.objectContent.bufferedReader().use { it.readText() }
                } catch (retryEx: Exception) {
                    android.util.Log.e("调试-Repo", "Failed to download after retry: ${retryEx.message}", retryEx)
                    // A failed retry returns here, so the generic error log below covers only
                    // first attempts that were not retried.
                    return null
                }
            }
        }

        android.util.Log.e("调试-Repo", "Failed to download $objectKey from OSS: ${e.message}", e)
        null
    }
}
