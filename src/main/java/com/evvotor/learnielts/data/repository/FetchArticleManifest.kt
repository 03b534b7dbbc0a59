/*
 * Downloads a JSON list of article snippets from a URL and parses it with the shared Gson
 * instance, returning an empty list on any failure.
 */
package com.evvotor.learnielts.data.repository

import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.remote.ApiClient
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun fetchArticleManifest(manifestUrl: String): List<ArticleSnippet> {
    return try {
        val httpClient = OkHttpClient()
        val request = Request.Builder().url(manifestUrl).build()
        // execute() blocks the calling thread, and nothing here switches dispatcher.
        val response = httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val jsonData = response.body?.string()
            val listType = object : TypeToken<List<ArticleSnippet>>() {}.type
            // A null or empty body makes fromJson return null, which the elvis turns into an empty
            // list.
            ApiClient.gson.fromJson(jsonData, listType) ?: emptyList()
        } else {
            response.close()
            emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }
}
