/*
 * Loads data for the recitation module in two ways: a manifest list fetched over HTTP from a URL
 * built from the user's content prefix, and single text bodies read from an OSS bucket. Both
 * suspend functions move their blocking I/O onto Dispatchers.IO and turn failures into an empty
 * list or null instead of throwing, so callers must check for those results. The OSS path takes
 * its client and a refresh callback from the caller and keeps no state of its own; a denied read
 * asks the callback for a fresh client and retries once.
 */
package com.evvotor.learnielts.data.repository

import android.util.Log
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.RecitationSnippet
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.AuthService
import com.evvotor.learnielts.viewmodel.AuthViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 一个具体的 Repository，负责“背课”模块数据。
 * 它处理两个主要任务：
 * 1. 获取动态的时序清单 (例如 'recites.json')
 * 2. 从 OSS 下载单个背课课文
 *
 * @param authService API 服务接口。
 * @param authViewModel 用于获取动态内容前缀。
 */
class RecitationRepository(
    private val authService: AuthService,
    private val authViewModel: AuthViewModel
) {

    /**
     * 动态获取“背课”的时序清单 ('recites.json')。
     *
     * @param token 用户认证 token。
     * @return 清单中的 RecitationSnippet 列表；无前缀或出错时返回空列表。
     */
    suspend fun getRecitationList(token: String, page: Int, limit: Int): List<RecitationSnippet> {
        // 1. 从 ViewModel 获取动态前缀。
        val prefix = authViewModel.contentPrefix.value
        // A null prefix stops before any network work, and the caller gets an empty list, the same
        // result as a failed download, so the two cases look alike to it.
        if (prefix == null) {
            Log.w("调试-时序与资源", "用户未激活群组，无法获取 'recites' 清单。")
            return emptyList() // 如果没有前缀，则无法继续
        }

        // 2. 构建完整的“背课”清单 URL (指向 'recites.json')。
        val manifestUrl = "https://content.example/${prefix}manifests/recites.json"
        Log.d("调试-时序与资源", "正在從動態 URL 獲取 'recites' 清單: $manifestUrl")

        return withContext(Dispatchers.IO) {
            try {
                // A new OkHttpClient is built on each call, so nothing is shared between calls.
                val client = OkHttpClient()
                val request = Request.Builder().url(ApiClient.contentUrl(manifestUrl)).build()

                // use closes the response on both branches, which releases it even when the body
                // is never read.
                client.newCall(request).execute().use { response ->

                if (response.isSuccessful) {
                    // A null or empty body makes fromJson return null, which the elvis operator
                    // below turns into an empty list.
                    val jsonString = response.body?.string()
                    // The anonymous TypeToken subclass keeps the generic List<RecitationSnippet>
                    // type that erasure would drop, so Gson builds snippet objects.
                    val type = object : TypeToken<List<RecitationSnippet>>() {}.type
                    ApiClient.gson.fromJson(jsonString, type) ?: emptyList()
                } else {
                    android.util.Log.e("调试-时序与资源", "Failed to download recites manifest. Code: ${response.code}")
                    emptyList()
                }
                }
            } catch (e: Exception) {
                // Any exception, including a JSON parse error, lands here and yields an empty
                // list.
                android.util.Log.e("调试-时序与资源", "Exception fetching recites manifest: ${e.message}", e)
                emptyList()
            }
        }
    }

    /**
     * 从私有 OSS 桶中下载单个背课课文的原始内容。
     * 遇到访问被拒时，通过 onAuthExpired 获取新的客户端并重试一次。
     */
    suspend fun getRecitationContentFromOss(
        ossClient: OSS,
        bucketName: String,
        objectKey: String,
        onAuthExpired: suspend () -> OSS?
    ): String? {
        return withContext(Dispatchers.IO) {
            try {
                Log.d("调试-Repo", "Downloading Recitation from OSS: $objectKey")
                val request = GetObjectRequest(bucketName, objectKey)
                // The whole object is read into one String, and use closes the reader and the
                // stream under it.
                ossClient.getObject(request).objectContent.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                // 简单的 403 检查
                if (e.message?.contains("Forbidden") == true || e.message?.contains("AccessDenied") == true) {
                    // A denial is recognised only by "Forbidden" or "AccessDenied" in the message
                    // text; any other failure skips the refresh.
                    Log.w("调试-Repo", "OSS Access Denied. Refreshing STS token for Recitation...")
                    // 调用回调来刷新 Token
                    val newClient = onAuthExpired()
                    if (newClient != null) {
                        try {
                            Log.d("调试-Repo", "Retrying download with new OSS client...")
                            val request = GetObjectRequest(bucketName, objectKey)
                            // Only one retry is made; if it fails, null is returned and
                            // onAuthExpired is not called again.
                            newClient.getObject(request).objectContent.bufferedReader().use { it.readText() }
                        } catch (retryEx: Exception) {
                            Log.e("调试-Repo", "Failed to download recitation after retry: ${retryEx.message}", retryEx)
                            null
                        }
                    } else {
                        Log.e("调试-Repo", "Failed to download $objectKey from OSS: ${e.message}", e)
                        null
                    }
                } else {
                    Log.e("调试-Repo", "Failed to download $objectKey from OSS: ${e.message}", e)
                    null
                }
            }
        }
    }
}
