/*
 * Downloads the weekly words JSON from a URL and maps it onto OpenAppWeeklyWordsResponse with the
 * shared Gson instance. A failed status or any exception is logged and gives null.
 */
package com.evvotor.learnielts.data.repository

import com.evvotor.learnielts.data.model.OpenAppWeeklyWordsResponse
import com.evvotor.learnielts.data.remote.ApiClient
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun fetchLatestWeeklyWords(manifestUrl: String): OpenAppWeeklyWordsResponse? {
    return try {
        val httpClient = OkHttpClient()
        val request = Request.Builder().url(manifestUrl).build()
        val response = httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val jsonData = response.body?.string()
            // A null or empty body also gives null here, with no log entry, so callers see the
            // same null as for a network failure.
            ApiClient.gson.fromJson(jsonData, OpenAppWeeklyWordsResponse::class.java)
        } else {
            android.util.Log.e("调试-ArticleRepository", "Failed to download latest weekly words. Code: ${response.code}")
            response.close()
            null
        }
    } catch (e: Exception) {
        android.util.Log.e("调试-ArticleRepository", "Exception fetching latest weekly words: ${e.message}", e)
        null
    }
}
