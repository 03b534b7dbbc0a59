/*
 * Downloads listening content as JSON over HTTP and parses it with ApiClient.gson into listen and
 * audio book manifests, an audio book detail, or a listening test. Every method builds a full URL
 * and passes it through ApiClient.contentUrl. It then runs the blocking OkHttp call inside
 * withContext(Dispatchers.IO), so callers can invoke it from the main thread. A non-success
 * status, a thrown exception or a null parse all come back as an empty list or null, so callers
 * must handle those as "no data". The two manifest methods also need authViewModel.contentPrefix
 * to be set first.
 */
package com.evvotor.learnielts.data.repository

import android.util.Log
import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.AudioBookDetail
import com.evvotor.learnielts.data.model.AudioBookSnippet
import com.evvotor.learnielts.data.model.ListenItem
import com.evvotor.learnielts.data.model.ListenTest
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.AuthService
import com.evvotor.learnielts.viewmodel.AuthViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Only authViewModel's contentPrefix is read by the methods below; each request creates its own
 * OkHttpClient.
 */
class ListenRepository(private val authService: AuthService, private val authViewModel: AuthViewModel) {
    suspend fun getListenManifest(token: String): List<ListenItem> {
        // The prefix is read once as a snapshot. When it is null (no group activated), the method
        // returns an empty list without touching the network.
        val prefix = authViewModel.contentPrefix.value
        if (prefix == null) {
            Log.w("调试-时序与资源", "用户未激活群组，无法获取 'listens' 清单。")
            return emptyList()
        }
        // The prefix is pasted directly before "manifests/", so a prefix such as "g1/" gives
        // ".../g1/manifests/listens.json".
        val manifestUrl = "https://content.example/${prefix}manifests/listens.json"
        Log.d("调试-时序与资源", "正在從動態 URL 獲取 'listens' 清單: $manifestUrl")
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(ApiClient.contentUrl(manifestUrl)).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val json = response.body?.string()
                    // The anonymous TypeToken subclass keeps the generic List<ListenItem> type
                    // available at runtime for Gson. Gson returns null for a null or empty body,
                    // which the elvis operator turns into an empty list.
                    val type = object : TypeToken<List<ListenItem>>() {}.type
                    ApiClient.gson.fromJson(json, type) ?: emptyList()
                } else {
                    Log.e("调试-时序与资源", "下載 'listens' 清單失敗。 Code: ${response.code}")
                    // Closing the failed response releases its connection, since its body is never
                    // read.
                    response.close()
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e("调试-时序与资源", "Failed to fetch listens manifest: ${e.message}", e)
                emptyList()
            }
        }
    }

    /**
     * Follows the same prefix check, URL pattern and fallbacks as getListenManifest, but reads
     * audio_books.json into AudioBookSnippet items.
     */
    suspend fun getAudioBookManifest(token: String): List<AudioBookSnippet> {
        val prefix = authViewModel.contentPrefix.value
        if (prefix == null) {
            Log.w("调试-时序与资源", "用户未激活群组，无法获取 'audio_books' 清单。")
            return emptyList()
        }
        val manifestUrl = "https://content.example/${prefix}manifests/audio_books.json"
        Log.d("调试-时序与资源", "正在從動態 URL 獲取 'audio_books' 清單: $manifestUrl")
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(ApiClient.contentUrl(manifestUrl)).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val json = response.body?.string()
                    val type = object : TypeToken<List<AudioBookSnippet>>() {}.type
                    ApiClient.gson.fromJson(json, type) ?: emptyList()
                } else {
                    Log.e("调试-时序与资源", "下載 'audio_books' 清單失敗。 Code: ${response.code}")
                    response.close()
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e("调试-时序与资源", "Failed to fetch audio book manifest: ${e.message}", e)
                emptyList()
            }
        }
    }

    /**
     * The path is appended straight after the host with no content prefix and no prefix check. A
     * null or empty body parses to null as well.
     */
    suspend fun getAudioBookDetail(detailOssPath: String): AudioBookDetail? {
        val fullUrl = "https://content.example/$detailOssPath"
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(ApiClient.contentUrl(fullUrl)).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val json = response.body?.string()
                    ApiClient.gson.fromJson(json, AudioBookDetail::class.java)
                } else {
                    Log.e("调试-时序与资源", "Failed to download audio book detail from $fullUrl. Code: ${response.code}")
                    response.close()
                    null
                }
            } catch (e: Exception) {
                Log.e("调试-时序与资源", "Exception fetching audio book detail from $fullUrl: ${e.message}", e)
                null
            }
        }
    }

    /**
     * 直接从 OSS 获取测试题目
     */
    suspend fun getListenTest(testId: String): ListenTest? {
        // Test files are not under the group prefix, so this works without an active group. For
        // example, testId "t1" requests listens/tests/t1_test.json.
        val fullUrl = "https://content.example/listens/tests/${testId}_test.json"
        Log.d("调试-ListenRepo", "准备从URL获取测试题: $fullUrl")

        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(ApiClient.contentUrl(fullUrl)).build()
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val json = response.body?.string()
                    // A null body is logged with its own message before returning null, which
                    // keeps it apart from an HTTP failure in the logs.
                    if (json != null) {
                        ApiClient.gson.fromJson(json, ListenTest::class.java)
                    } else {
                        Log.e("调试-ListenRepo", "测试题文件响应体为空: $fullUrl")
                        null
                    }
                } else {
                    Log.e("调试-ListenRepo", "获取测试题文件失败，响应码: ${response.code}")
                    response.close()
                    null
                }
            } catch (e: Exception) {
                // This catch covers both network errors and Gson parse exceptions, logging them
                // and returning null.
                Log.e("调试-ListenRepo", "获取或解析测试题时发生异常: ${e.message}", e)
                null
            }
        }
    }
}
