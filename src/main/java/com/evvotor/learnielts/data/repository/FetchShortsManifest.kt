/*
 * Fetches the shorts manifest as a list of ShortArticleSnippet, with the same request, parse and
 * empty-list fallback as the article manifest fetch plus error logging. Unlike the other fetchers,
 * it is public rather than internal.
 */
package com.evvotor.learnielts.data.repository

import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.ShortArticleSnippet
import com.evvotor.learnielts.data.remote.ApiClient
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun fetchShortsManifest(manifestUrl: String): List<ShortArticleSnippet> {
    return try {
        val httpClient = OkHttpClient()
        val request = Request.Builder().url(manifestUrl).build()
        val response = httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val jsonData = response.body?.string()
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds ShortArticleSnippet items rather than untyped maps.
            val listType = object : TypeToken<List<ShortArticleSnippet>>() {}.type
            ApiClient.gson.fromJson(jsonData, listType) ?: emptyList()
        } else {
            android.util.Log.e("调试-ArticleRepository", "Failed to download shorts manifest. Code: ${response.code}")
            response.close()
            emptyList()
        }
    } catch (e: Exception) {
        android.util.Log.e("调试-ArticleRepository", "Exception fetching shorts manifest: ${e.message}", e)
        emptyList()
    }
}
