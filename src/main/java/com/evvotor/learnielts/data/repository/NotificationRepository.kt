/*
 * Fetches notifications in two steps. The list comes from the backend through AuthService with a
 * bearer token, and each detail is downloaded by its ossPath from the content host without a
 * token. Errors are logged and turned into an empty list or null.
 */
package com.evvotor.learnielts.data.repository

import android.util.Log
import com.evvotor.learnielts.data.model.Notification
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.AuthService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 通知：列表来自后端（带 token），详情按 ossPath 从内容主机读取（不带 token）。
 * 失败时不抛出：列表返回空，详情返回 null。
 */
class NotificationRepository(private val authService: AuthService) {

    /**
     * An empty result cannot tell the caller whether there are no notifications or the request
     * failed.
     */
    suspend fun getNotifications(token: String): List<Notification> {
        return try {
            authService.getNotifications("Bearer $token")
        } catch (e: Exception) {
            Log.e("调试-NotificationRepository", "Failed to get notifications: ${e.message}", e)
            emptyList()
        }
    }

    suspend fun getNotificationDetail(ossPath: String): Notification? {
        // ossPath is appended under the content host, which contentUrl may reroute.
        val fullUrl = ApiClient.contentUrl("https://content.example/$ossPath")
        return withContext(Dispatchers.IO) {
            try {
                // A new OkHttpClient is built for each call; the blocking execute runs on the IO
                // dispatcher.
                val response = OkHttpClient().newCall(Request.Builder().url(fullUrl).build()).execute()
                if (response.isSuccessful) {
                    // Gson returns null for a null body, so a missing body also yields null.
                    ApiClient.gson.fromJson(response.body?.string(), Notification::class.java)
                } else {
                    Log.e("调试-NotificationRepository", "Failed to download notification from $fullUrl. Code: ${response.code}")
                    // The failed response is closed here because its body is never read.
                    response.close()
                    null
                }
            } catch (e: Exception) {
                // Also catches malformed JSON from the parse above.
                Log.e("调试-NotificationRepository", "Exception fetching notification from $fullUrl: ${e.message}", e)
                null
            }
        }
    }
}
