/*
 * Downloads word-flash content on the IO dispatcher: a music manifest list and a beat timestamp
 * list through plain OkHttp calls, and a word-to-image-URL map through the authenticated service.
 * Each suspend function catches any exception and returns an empty list or map, so callers see a
 * failure the same as empty data. The methods share no state and may be called in any order.
 */
package com.evvotor.learnielts.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.WordImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class WordFlashRepository(private val context: Context) {


    suspend fun getMusicManifest(token: String): List<WordFlashMusicItem> {
        val manifestUrl = "https://cdn.example/manifests/wordflash.json"

        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(ApiClient.contentUrl(manifestUrl)).build()
                val response = client.newCall(request).execute()

                // On success the body string is consumed here; Gson yields null for a null or
                // empty body, which falls back to an empty list.
                if (response.isSuccessful) {
                    // Parse directly to the List Model
                    ApiClient.gson.fromJson(response.body?.string(), object : TypeToken<List<WordFlashMusicItem>>() {}.type) ?: emptyList()
                } else {
                    Log.e("WordFlashRepository", "Failed to download wordflash manifest. Code: ${response.code}")
                    // The body is not read on this path, so the response is closed explicitly.
                    response.close()
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e("WordFlashRepository", "Exception fetching wordflash manifest: ${e.message}", e)
                emptyList()
            }
        }
    }

    suspend fun getWordImageUrls(token: String, words: List<String>): Map<String, String> {
        return withContext(Dispatchers.IO) {
            try {
                val request = WordImageRequest(words = words)
                // The raw token gets its Bearer prefix here, so callers pass it without one.
                ApiClient.authService.getWordImageUrls("Bearer $token", request)
            } catch (e: Exception) {
                e.printStackTrace()
                emptyMap()
            }
        }
    }

    suspend fun loadBeatTimestamps(beatsUrl: String): List<Long> {
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(ApiClient.contentUrl(beatsUrl)).build()
                val response = client.newCall(request).execute()

                if (!response.isSuccessful) {
                    Log.e("WordFlashRepo", "Failed to download beats file. Code: ${response.code}")
                    response.close()
                    // This label exits only the withContext block, making the function return the
                    // empty list.
                    return@withContext emptyList()
                }

                // use closes the reader and with it the response body once parsing finishes.
                response.body?.charStream().use { reader ->
                    val type = object : TypeToken<List<Double>>() {}.type
                    val seconds: List<Double> = Gson().fromJson(reader, type)
                    // Seconds become milliseconds truncated toward zero, e.g. 1.2345 gives 1234.5
                    // and then 1234.
                    seconds.map { (it * 1000).toLong() } // Convert to Ms immediately
                }
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }
    }
}
